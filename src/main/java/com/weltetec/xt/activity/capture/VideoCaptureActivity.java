/*
 * Plays the chosen video and lets the user grab up to ten still frames into a horizontal thumbnail
 * strip, then saves them one by one or stitched. The capture click marks the screen busy and asks
 * the capture module for a frame. The module calls back into onCaptured, which appends the frame,
 * flies a copy into the strip, then clears busy. captureList is shared by the adapter, the button
 * states and the save step. Modules are stopped in onStop and destroyed once on finish or destroy.
 * The screen-record listener lives only from onResume to onStop.
 */
package com.weltetec.xt.activity.capture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.manager.ActivityLaunchTracker;
import com.weltetec.xt.manager.PermissionHelper;
import com.weltetec.xt.activity.AlbumActivity;
import com.weltetec.xt.activity.BaseActivity;
import com.weltetec.xt.activity.capture.module.CaptureCoreModule;
import com.weltetec.xt.activity.capture.module.CaptureLifecycle;
import com.weltetec.xt.activity.capture.module.RecordModule;
import com.weltetec.xt.activity.capture.module.SaveModule;
import com.weltetec.xt.bean.CaptureBean;
import com.weltetec.xt.bean.EditLog;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.VideoEditMedia;
import com.weltetec.xt.core.EditSession;
import app.billing.EventReporter;
import com.weltetec.xt.core.ScreenRecordManager;
import com.weltetec.xt.render.video.player.VideoInfoProvider;
import app.dialog.ConfirmDialog;
import com.weltetec.xt.util.AnimUtil;
import com.weltetec.xt.util.BitmapUtil;
import app.util.ClickThrottle;
import app.toast.ToastUtils;
import app.util.ScreenUtils;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.adapter.CaptureThumbAdapter;
import com.weltetec.xt.view.TwinkleView;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.manual.TransformView;
import com.prilaren.album.view.SmartRecyclerView;
import com.prilaren.album.view.SmoothLinearLayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VideoCaptureActivity extends BaseActivity {

    /**
     * Replaced on each onResume and released and nulled in onStop, so at most one listener is
     * attached at a time.
     */
    private ScreenRecordManager screenRecordManager;

    /**
     * Guards release() so the modules are destroyed once, even though both onPause (when
     * finishing) and onDestroy call it.
     */
    private boolean released;
    /**
     * True from a capture click until onCaptured finishes; while set, thumbnail deletes are
     * ignored and save, back and stitch are not clickable.
     */
    private boolean busy;
    /**
     * Can only be true while two or more captures exist; updateButtons switches it off when the
     * count drops to one or zero.
     */
    private boolean stitchEnabled;

    public CaptureCoreModule captureModule;
    RecordModule recordModule;
    SaveModule saveModule;
    /**
     * Order of insertion is the order in which destroy, pause and stop reach the modules: capture,
     * then record, then save.
     */
    final List<CaptureLifecycle> modules = new ArrayList<>(5);
    VideoInfoProvider videoInfoProvider;

    public VideoEditMedia editMedia;
    EditLog editLog;

    CaptureThumbAdapter screenshotAdapter;
    SmoothLinearLayoutManager layoutManager;
    /**
     * Each frame captured in this screen, in capture order; the adapter is given this same list,
     * and save and the button states read it.
     */
    final List<CaptureBean> captureList = new ArrayList<>();

    @BindView(R.id.cl_root)
    XConstraintLayout rootView;
    @BindView(R.id.cl_top_bar)
    ConstraintLayout topBar;
    @BindView(R.id.cl_bottom_bar)
    ConstraintLayout bottomBar;

    @BindView(R.id.sv_video)
    SurfaceView videoSv;
    @BindView(R.id.fl_video_panel)
    FrameLayout videoLayout;
    @BindView(R.id.view_surface_mask)
    View videoMaskView;
    @BindView(R.id.view_transform)
    public TransformView transformView;

    @BindView(R.id.iv_back)
    ImageView backIv;
    @BindView(R.id.iv_save)
    ImageView saveIv;
    @BindView(R.id.cl_capture)
    ConstraintLayout captureCl;
    @BindView(R.id.cl_screenshot)
    ConstraintLayout screenshotCl;
    @BindView(R.id.iv_stitch)
    ImageView stitchIv;
    @BindView(R.id.view_stitch_mask)
    View stitchMask;
    @BindView(R.id.rl_stitch)
    RelativeLayout stitchRl;
    @BindView(R.id.rv_screenshot)
    SmartRecyclerView screenshotRv;

    // Rect of the video content centered inside the panel: {left, top, right, bottom}.
    private float[] getPreviewRect() {
        int[] panel = videoInfoProvider.getDisplayInfo().getPanelSizes();

        int panelW = panel[0];
        int panelH = panel[1];
        int dstW = panel[2];
        int dstH = panel[3];
        // Centres the scaled content in the panel; a 1080x1920 panel with 1080x608 content gives
        // l=0, t=656, so the rect is {0, 656, 1080, 1264}. The array must hold panel width, panel
        // height, content width, content height in that order.
        float l = (panelW - dstW) / 2.f;
        float t = (panelH - dstH) / 2.f;

        return new float[]{l, t, l + dstW, t + dstH};
    }

    /**
     * The capture module is built and started first because its video info provider is bound into
     * the record and save modules and kept for the preview rect and import size.
     */
    private void initModules() {
        captureModule = new CaptureCoreModule(this);
        captureModule.startPlayer();
        modules.add(captureModule);

        recordModule = new RecordModule(this);
        recordModule.bind(captureModule.videoInfoProvider);
        modules.add(recordModule);

        saveModule = new SaveModule(this);
        saveModule.bind(captureModule.videoInfoProvider);
        modules.add(saveModule);

        videoInfoProvider = captureModule.videoInfoProvider;
    }

    private void destroyModules() {
        for (CaptureLifecycle m : modules) {
            m.destroy();
        }
    }

    private void pauseModules() {
        for (CaptureLifecycle m : modules) {
            m.pause();
        }
    }

    private void stopModules() {
        for (CaptureLifecycle m : modules) {
            m.stop();
        }
    }

    /**
     * Brackets the launch with the tracker's begin and end calls and disables the enter animation
     * with a zero transition.
     */
    public static void start(Activity context, VideoEditMedia media, EditLog editLog) {
        ActivityLaunchTracker.begin(VideoCaptureActivity.class);
        Intent intent = new Intent(context, VideoCaptureActivity.class);
        intent.putExtra("editMedia", media);
        intent.putExtra("editLog", editLog);
        context.startActivity(intent);
        context.overridePendingTransition(0, 0);
        ActivityLaunchTracker.end(VideoCaptureActivity.class);
    }

    /**
     * Sends one stitch event, a count bucket, an entry-source event and an export-size bucket.
     * Counts 1, 2–5 and 6–10 map to save_1, save_5 and save_10. The capture button allows at most
     * ten frames. A 1920x1080 preview has a longest side of 1920, above 1080 but not above 2560,
     * so it reports 1080p2k.
     */
    private void reportSave() {
        if (stitchEnabled) {
            EventReporter.report("savewith_videoshot_stitch_on", "4.7.0");
        } else {
            EventReporter.report("savewith_videoshot_stitch_off", "4.7.0");
        }

        int size = captureList.size();
        if (size == 1) {
            EventReporter.report("videoshot_save_1", "4.7.0");
        } else if (size <= 5) {
            EventReporter.report("videoshot_save_5", "4.7.0");
        } else if (size <= 10) {
            EventReporter.report("videoshot_save_10", "4.7.0");
        }

        if (editMedia.featureIntent != null && editMedia.featureIntent.fromBanner()) {
            EventReporter.report("videoshot_home_save", "4.7.0");
        } else if (editMedia.featureIntent != null && editMedia.featureIntent.fromAuxiliaryTool()) {
            EventReporter.report(editMedia.featureIntent.name + "_homepage_save", "4.7.0");
        }

        Size previewSize = captureModule.getPreviewSize();
        int w = previewSize.getWidth();
        int h = previewSize.getHeight();
        int max = Math.max(w, h);
        if (max > 2560) {
            EventReporter.report("videoshot_photo_export_2k4k", "4.7.0");
        } else if (max > 1080) {
            EventReporter.report("videoshot_photo_export_1080p2k", "4.7.0");
        } else if (max > 720) {
            EventReporter.report("videoshot_photo_export_720p1080p", "4.7.0");
        } else {
            EventReporter.report("videoshot_photo_export_720porless", "4.7.0");
        }
    }

    /**
     * Only confirming leaves the screen; cancelling keeps the captures and does nothing more here.
     */
    private void showQuitDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setSize(ScreenUtils.dpToPx(260.0f), ScreenUtils.dpToPx(190.0f));
        dialog.setTitle(getString(R.string.Quit));
        dialog.setMessage(getString(R.string.edit_back_tip));
        dialog.setPositiveText(getString(R.string.back_yes));
        dialog.setNegativeText(getString(R.string.back_no));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                exitActivity();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }

    /**
     * After the twinkle effect, lays a temporary image of the frame over the preview rect,
     * animates it onto the last strip item, then removes it. The bitmap is recycled here, so
     * callers must not use it afterwards.
     */
    private void playTwinkleAnimation(float[] vBounds, Bitmap bitmap, androidx.core.util.Consumer<Object> callback) {
        TwinkleView twinkleView = new TwinkleView(this);
        twinkleView.play(videoLayout, videoSv, vBounds, aVoid -> {
            // Skips the fly-in when the screen is gone or the bitmap has been recycled; the
            // callback is not run in that case.
            if (isActivityDestroyed() || !BitmapUtil.isBitmapValid(bitmap)) {
                return;
            }

            ImageView thumbIv = new ImageView(this);
            thumbIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int w = videoSv.getWidth();
            int h = videoSv.getHeight();
            int l = 0;
            int t = 0;
            // Without a usable rect the copy covers the whole surface from the root's top-left
            // corner.
            if (vBounds != null && vBounds.length >= 4) {
                l = (int) vBounds[0];
                t = (int) vBounds[1];
                w = (int) (vBounds[2] - vBounds[0]);
                h = (int) (vBounds[3] - vBounds[1]);
            }
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(w, h);
            lp.topToTop = rootView.getId();
            lp.startToStart = rootView.getId();
            lp.leftMargin = l;
            lp.topMargin = t;
            rootView.addView(thumbIv, lp);
            thumbIv.setImageBitmap(bitmap);
            // Posted so the copy has been added and laid out before its position is read for the
            // animation.
            thumbIv.post(() -> {
                if (isActivityDestroyed() || !BitmapUtil.isBitmapValid(bitmap)) {
                    return;
                }

                // The newest thumbnail may not be laid out yet, so the strip itself is the target
                // when that item view is null.
                View lastItemView = layoutManager.findViewByPosition(screenshotAdapter.getItemCount() - 1);
                AnimUtil.animateTo(thumbIv, lastItemView == null ? screenshotRv : lastItemView, b -> {
                    if (rootView != null) {
                        rootView.removeView(thumbIv);
                    }
                    BitmapUtil.recycle(bitmap);
                    if (callback != null) {
                        callback.accept(null);
                    }
                });
            });
        });
    }

    /**
     * Brings every control in line with the current capture count; call it after any add or
     * delete.
     */
    private void updateButtons() {
        int size = captureList.size();
        boolean show = size > 0;
        screenshotCl.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        // Selected means another capture is allowed, so the tenth frame turns capturing off.
        captureCl.setSelected(size < 10);
        if (size <= 1 && stitchEnabled) {
            stitchEnabled = false;
            stitchIv.setSelected(false);
        }
        // The mask covers the stitch toggle until at least two frames exist, matching the size
        // check in clickSwitch.
        stitchMask.setVisibility(size > 1 ? View.GONE : View.VISIBLE);
        saveIv.setSelected(!captureList.isEmpty());
    }

    private void init() {
        initModules();
        initView();
    }

    private void initView() {
        screenshotAdapter = new CaptureThumbAdapter();
        layoutManager = new SmoothLinearLayoutManager(this, RecyclerView.HORIZONTAL);
        screenshotRv.setLayoutManager(layoutManager);
        // Change animations are switched off so the full refresh after each capture does not
        // cross-fade every thumbnail.
        if (screenshotRv.getItemAnimator() instanceof SimpleItemAnimator) {
            SimpleItemAnimator itemAnimator = (SimpleItemAnimator) screenshotRv.getItemAnimator();
            itemAnimator.setSupportsChangeAnimations(false);
        }
        screenshotRv.setAdapter(screenshotAdapter);
        screenshotAdapter.setData(captureList);
        screenshotAdapter.attachTo(screenshotRv);
        // Deletes are ignored while a capture is in flight. The list entry is removed by identity,
        // the adapter by position. updateButtons may then switch stitching off.
        screenshotAdapter.setDeleteListener((position, bean, isThumb) -> {
            if (captureList != null && bean != null && !busy) {
                for (Iterator<CaptureBean> iterator = captureList.listIterator(); iterator.hasNext(); ) {
                    CaptureBean captureBean = iterator.next();
                    if (bean == captureBean) {
                        iterator.remove();
                        break;
                    }
                }
                screenshotAdapter.removeItem(position);
                updateButtons();
                EventReporter.report("videoshot_delete", "4.7.0");
            }
        });
        updateButtons();
    }

    @OnClick(R.id.iv_back)
    void clickBack() {
        if (isFinishing()) {
            return;
        }
        // Clicks closer than 800 ms to the last accepted one are dropped, here and in the other
        // click handlers.
        if (!ClickThrottle.check(800)) {
            return;
        }
        // With nothing captured there is nothing to lose, so the confirm dialog is skipped.
        if (captureList.isEmpty()) {
            exitActivity();
        } else {
            showQuitDialog();
        }
    }

    void goToAlbum() {
        AlbumActivity.start(this);
        overridePendingTransition(0, R.anim.slide_right_out);
        finish();
    }

    @OnClick(R.id.iv_save)
    void clickSave() {
        if (isFinishing()) {
            return;
        }
        if (!ClickThrottle.check(800)) {
            return;
        }

        // The save button is selected only while at least one capture exists, so an empty save
        // does nothing.
        if (!saveIv.isSelected()) {
            return;
        }

        if (saveModule == null) {
            saveModule = new SaveModule(this);
            saveModule.bind(videoInfoProvider);
        }
        // Playback modules are paused once saving has been handed off.
        saveModule.save(captureList, stitchEnabled, captureModule.getCaptureSize());
        pauseModules();
        reportSave();
    }

    @OnClick(R.id.cl_capture)
    void clickCapture() {
        if (isFinishing()) {
            return;
        }
        if (!ClickThrottle.check(800)) {
            return;
        }
        if (captureModule == null) {
            return;
        }
        // An unselected capture button means the ten-frame limit has been reached.
        if (!captureCl.isSelected()) {
            ToastUtils.show(getString(R.string.screenshot_limit_toast));
            return;
        }
        // Busy is set before the request and cleared only in onCaptured, on both its failure and
        // success paths.
        setBusy(true);
        captureModule.capture();
        EventReporter.report("videoshot_capture", "4.7.0");
    }

    /**
     * Receives the result of capture(). A frame whose source or thumbnail path is empty or whose
     * file is missing is dropped, and the saving flag and busy are cleared. Otherwise the frame is
     * shown only after the fly-in animation.
     */
    public void onCaptured(CaptureBean bean, Bitmap bitmap) {
        if (captureList == null || TextUtils.isEmpty(bean.src) || TextUtils.isEmpty(bean.thumb)) {
            if (captureModule != null) {
                captureModule.setSaving(false);
            }
            setBusy(false);
            return;
        }

        File srcFile = new File(bean.src);
        File thumbFile = new File(bean.thumb);
        if (!srcFile.exists() || !thumbFile.exists()) {
            if (captureModule != null) {
                captureModule.setSaving(false);
            }
            setBusy(false);
            return;
        }

        captureList.add(bean);
        screenshotAdapter.setData(captureList);
        // Scrolls to the new last item before the animation is posted, so the fly-in can find that
        // item's view.
        screenshotRv.scrollToPosition(captureList.size() - 1);
        screenshotRv.post(() -> playTwinkleAnimation(getPreviewRect(), bitmap, a -> {
            if (isActivityDestroyed()) {
                return;
            }
            // The frame becomes visible in its strip slot only once the flying copy has landed.
            bean.canShow = true;
            screenshotAdapter.notifyDataSetChanged();
            updateButtons();
            if (captureModule != null) {
                captureModule.setSaving(false);
            }
            setBusy(false);
        }));
    }

    @OnClick(R.id.rl_stitch)
    void clickSwitch() {
        if (isFinishing()) {
            return;
        }
        if (!ClickThrottle.check(800)) {
            return;
        }

        // Stitching needs at least two frames; with fewer the toggle does nothing.
        if (captureList.size() <= 1) {
            return;
        }
        stitchEnabled = !stitchEnabled;
        stitchIv.setSelected(stitchEnabled);

        if (stitchEnabled) {
            EventReporter.report("videoshot_stitch_on", "4.7.0");
        } else {
            EventReporter.report("videoshot_stitch_off", "4.7.0");
        }
    }

    /**
     * The capture button is left untouched; its own guards are the throttle and the ten-frame
     * limit.
     */
    private void setBusy(boolean busy) {
        if (isActivityDestroyed()) {
            return;
        }
        boolean clickable = !busy;
        this.busy = busy;
        saveIv.setClickable(clickable);
        backIv.setClickable(clickable);
        stitchRl.setClickable(clickable);
    }

    /**
     * May be called from a worker thread, so the update runs on the UI thread. The destroyed check
     * is repeated there because the screen can close before the task runs.
     */
    public void updateRecordTime(long progressUs, long durationUs, long trimInUs, long trimOutUs, long stickerEndUs, boolean adjusting) {
        if (isActivityDestroyed()) {
            return;
        }
        runOnUiThread(() -> {
            if (isActivityDestroyed()) {
                return;
            }
            recordModule.update(progressUs, durationUs, trimInUs, trimOutUs, stickerEndUs, adjusting);
        });
    }

    /**
     * Stops the capture module before the record module.
     */
    public void stopRecording() {
        captureModule.stopCapture();
        recordModule.stopRecording();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHandler.handleResult(this, requestCode, grantResults);
    }

    public void onPermissionDenied() {
        PermissionHelper.openSettings(this);
    }

    /**
     * Both denial paths send the user to the system settings.
     */
    public void onPermissionNeverAsk() {
        PermissionHelper.openSettings(this);
    }

    @Override
    public void onBackPressed() {
        clickBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editLog = getIntent().getParcelableExtra("editLog");
        // A missing edit log becomes an empty one; missing or invalid media ends the screen before
        // any module is created.
        editLog = editLog == null ? new EditLog() : editLog;
        editMedia = getIntent().getParcelableExtra("editMedia");
        if (editMedia == null || !editMedia.valid()) {
            ToastUtils.showError("Exception!");
            finish();
            return;
        }
        // Edit state is reset and the session started before init() builds the modules.
        EditStatus.reset();
        EditSession.start();


        init();
        reportEnter();
    }

    /**
     * The import bucket uses the shorter side: a 1920x1080 video has a shorter side of 1080, which
     * is not above 1080 but is above 720, so it reports 720p1080p.
     */
    private void reportEnter() {
        EventReporter.report("videoshot_enter", "4.7.0");
        if (editMedia.featureIntent != null && editMedia.featureIntent.fromBanner()) {
            EventReporter.report("videoshot_home_enter", "4.7.0");
        } else if (editMedia.featureIntent != null && editMedia.featureIntent.fromAuxiliaryTool()) {
            EventReporter.report(editMedia.featureIntent.name + "_homepage_enter", "4.7.0");
        }

        Size mediaSize = videoInfoProvider.getSize();
        int w = mediaSize.getWidth();
        int h = mediaSize.getHeight();
        int min = Math.min(w, h);
        if (min > 1440) {
            EventReporter.report("videoshot_video_import_2k4k", "1.1.0");
        } else if (min > 1080) {
            EventReporter.report("videoshot_video_import_1080p2k", "1.1.0");
        } else if (min > 720) {
            EventReporter.report("videoshot_video_import_720p1080p", "1.1.0");
        } else {
            EventReporter.report("videoshot_video_import_720porless", "1.1.0");
        }

    }

    @Override
    protected Object getLayoutId() {
        return R.layout.activity_video_capture;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing while finishing frees the modules before onDestroy arrives; the released flag
        // makes the later call a no-op.
        if (isFinishing()) {
            release();
        }
    }

    private void release() {
        if (released) {
            return;
        }
        released = true;
        destroyModules();
    }

    private void reportBack() {
        EventReporter.report("videoshot_back", "4.7.0");
        if (editMedia.featureIntent != null && editMedia.featureIntent.fromBanner()) {
            EventReporter.report("videoshot_home_back", "4.7.0");
        } else if (editMedia.featureIntent != null && editMedia.featureIntent.fromAuxiliaryTool()) {
            EventReporter.report(editMedia.featureIntent.name + "_homepage_back", "4.7.0");
        }
    }

    /**
     * When another screen lies below in the task, finishing simply returns to it. As the task root
     * the screen opens the album instead, unless the permission is denied, in which case it opens
     * the settings and stays.
     */
    public void exitActivity() {
        if (!isTaskRoot()) {
            finish();
        } else {
            if (PermissionHelper.isDenied(this)) {
                onPermissionDenied();
                return;
            }
            PermissionHandler.reset(this);
            reportBack();
            goToAlbum();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Releases any manager left from an earlier resume before getting one for this screen.
        if (screenRecordManager != null) {
            screenRecordManager.release();
        }
        screenRecordManager = ScreenRecordManager.get(this);
        screenRecordManager.setRecordCallback(new ScreenRecordManager.RecordCallback() {
            @Override
            public void onRecord(String path) {
                EventReporter.report("editpage_record", "4.8.0");
            }

            @Override
            public void onScreenshot(String path) {
                EventReporter.report("editpage_screenshot", "4.8.0");
            }
        });
        screenRecordManager.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopModules();
        if (screenRecordManager != null) {
            screenRecordManager.release();
            screenRecordManager = null;
        }
    }
}
