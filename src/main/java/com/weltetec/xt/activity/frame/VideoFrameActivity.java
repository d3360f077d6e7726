/*
 * Hosts a video editing screen that plays a VideoEditMedia through the player created by
 * FrameCoreModule, with timeline and export modules built on that same playback controller.
 * Lifecycle events are passed to all modules by looping over the modules list. Touches on the
 * transform view feed a PhotoDisplayController, and its rectangle is copied into the player's
 * transform so the video can be panned and scaled. Saving either opens the pay page while the pro
 * badge is visible, or hands the exported file to the save screen and calls consumeFreeTrial when
 * the trial badge is showing. Badge visibility is recomputed on resume when pro status changed and
 * after a save, and analytics events are reported on enter, back, save and screen capture.
 */
package com.weltetec.xt.activity.frame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.helper.ActivityLaunchTracker;
import com.weltetec.xt.helper.PhotoDisplayController;
import com.weltetec.xt.helper.PermissionHelper;
import com.weltetec.xt.activity.AlbumActivity;
import com.weltetec.xt.activity.BaseActivity;
import com.weltetec.xt.activity.ProActivity;
import com.weltetec.xt.activity.SaveActivity;
import com.weltetec.xt.activity.frame.module.BaseFrameModule;
import com.weltetec.xt.activity.frame.module.ExportModule;
import com.weltetec.xt.activity.frame.module.FrameCoreModule;
import com.weltetec.xt.activity.frame.module.FrameTimelineModule;
import com.weltetec.xt.bean.EditLog;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.ProParams;
import com.weltetec.xt.bean.SaveParameter;
import com.weltetec.xt.bean.SavedMedia;
import com.weltetec.xt.bean.VideoEditMedia;
import app.billing.VipManager;
import com.weltetec.xt.manager.ScreenRecordManager;
import app.billing.EventReporter;
import com.weltetec.xt.media.video.player.VideoPlaybackController;
import com.weltetec.xt.media.video.player.VideoPlayer;
import app.dialog.ConfirmDialog;
import com.weltetec.xt.util.AnimUtil;
import app.util.ClickThrottle;
import app.toast.ToastUtils;
import app.util.ScreenUtils;
import com.weltetec.xt.model.EditStatus;
import com.weltetec.xt.view.ProView;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.manual.BaseTouchView;
import com.weltetec.xt.view.manual.TransformView;

import java.util.ArrayList;
import java.util.List;

public class VideoFrameActivity extends BaseActivity {
    @BindView(R.id.cl_root)
    XConstraintLayout rootView;
    @BindView(R.id.cl_top_bar)
    ConstraintLayout topBar;
    @BindView(R.id.cl_bottom_bar)
    ConstraintLayout bottomBar;
    @BindView(R.id.sv_video)
    public SurfaceView videoSv;
    @BindView(R.id.fl_video_panel)
    FrameLayout videoLayout;
    @BindView(R.id.view_surface_mask)
    View videoMaskView;
    @BindView(R.id.iv_play)
    ImageView playIv;
    @BindView(R.id.view_transform)
    public TransformView transformView;
    @BindView(R.id.view_pro)
    ProView proView;
    @BindView(R.id.view_pro_trial)
    View proTrialView;

    /**
     * Holds the modules in creation order (core, timeline, export); stop, hide and release are
     * broadcast to them in that order.
     */
    final List<BaseFrameModule> modules = new ArrayList<>(5);
    public VideoEditMedia editMedia;
    EditLog editLog;
    public FrameCoreModule coreModule;
    FrameTimelineModule timelineModule;
    ExportModule exportModule;
    private ScreenRecordManager screenRecorder;
    private VideoPlayer videoPlayer;
    /**
     * Set by release so the teardown reached from both onPause and onDestroy runs a single time.
     */
    private boolean released;
    /**
     * Set when a save starts; from then on back skips the quit dialog and exits directly.
     */
    private boolean saving;
    /**
     * Shared by the touch listener, which feeds it gestures, and transformListener, which copies
     * its rect to the player on each update.
     */
    final PhotoDisplayController transformHelper = new PhotoDisplayController();
    final BaseTouchView.TouchListener touchListener = new BaseTouchView.TouchListener() {
        @Override
        public boolean onTouchBegin(MotionEvent ev) {
            if (videoPlayer == null || !videoPlayer.isPrepared()) {
                return false;
            }
            applyTransformRect();
            transformHelper.onTouchStart(ev);
            transformView.transforming = true;
            coreModule.pausePlay();
            return true;
        }

        @Override
        public void onTouchMove(MotionEvent ev) {
            transformHelper.onTouchMove(ev);
        }

        @Override
        public void onPointerDown(MotionEvent ev) {
            if (ev.getPointerCount() == 2) {
                transformView.transforming = false;
            }
        }

        @Override
        public void onTouchUp(MotionEvent ev) {
            if (videoPlayer == null) {
                return;
            }
            transformHelper.reset();
        }

        @Override
        public void onTouchCancel(MotionEvent ev) {
            if (videoPlayer == null) {
                return;
            }
            transformHelper.reset();
        }

        @Override
        public void onDragMove(MotionEvent ev) {
            if (videoPlayer == null) {
                return;
            }
            // Moves are ignored while ClickThrottle reports its current state as blocked.
            if (ClickThrottle.isBlocked(ClickThrottle.getState())) {
                return;
            }
            if (!transformView.transforming) {
                return;
            }

            // Feeds the move to the helper and copies the resulting rect straight into the
            // player's transform.
            transformHelper.onTouchEnd(ev);
            videoPlayer.getTransform().setRect(transformHelper.getRect());
        }

        @Override
        public void onScaleMove(MotionEvent ev) {
            if (videoPlayer == null) {
                return;
            }
            if (ClickThrottle.isBlocked(ClickThrottle.getState())) {
                return;
            }

            // Gestures with three or more fingers are ignored; one or two pointers are processed.
            if (ev.getPointerCount() > 2) {
                return;
            }

            transformHelper.onTouchEnd(ev);
            videoPlayer.getTransform().setRect(transformHelper.getRect());
        }

    };
    /**
     * Pro status seen at init or at the last change; checkProState compares against it so the
     * badges are rebuilt only when it differs.
     */
    private boolean lastProState;

    /**
     * Starts this screen with the media and edit log as intent extras and no transition animation,
     * wrapped in ActivityLaunchTracker start and end calls.
     */
    public static void launch(Activity activity, VideoEditMedia editMedia, EditLog editLog) {
        ActivityLaunchTracker.trackStart(VideoFrameActivity.class);
        Intent intent = new Intent(activity, VideoFrameActivity.class);
        intent.putExtra("editMedia", editMedia);
        intent.putExtra("editLog", editLog);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
        ActivityLaunchTracker.trackEnd(VideoFrameActivity.class);
    }

    @Override
    protected Object getLayoutId() {
        return R.layout.activity_video_frame;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing edit log is replaced with an empty one, but missing or invalid media ends the
        // screen before init, leaving modules empty so the later lifecycle loops do nothing.
        editLog = getIntent().getParcelableExtra("editLog");
        if (editLog == null) {
            editLog = new EditLog();
        }

        editMedia = getIntent().getParcelableExtra("editMedia");
        if (editMedia == null || !editMedia.valid()) {
            ToastUtils.show("Exception!");
            finish();
            return;
        }
        EditStatus.reset();

        init();
        trackEnterEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any earlier recorder is stopped before a fresh instance is fetched and started; onStop
        // stops it and drops the reference, so recording callbacks are only set between resume and
        // stop.
        checkProState();

        if(screenRecorder != null){
            screenRecorder.stop();
        }
        screenRecorder = ScreenRecordManager.getInstance(this);
        screenRecorder.setCallback(new ScreenRecordManager.RecordCallback() {
            @Override
            public void onScreenshot(String path) {
                EventReporter.report("editpage_screenshot", "4.8.0");
            }

            @Override
            public void onRecord(String path) {
                EventReporter.report("editpage_record", "4.8.0");
            }
        });
        screenRecorder.start();
    }

    /**
     * Adds pay page event names to both lists; paypage picks the paypage_ prefix, otherwise
     * paypage_pop_. For example, with paypage false and a feature intent from the auxiliary tool,
     * the enter list gets paypage_pop_interplt_enter, paypage_pop_interplt_homepage_enter and
     * interplt_free_more_enter.
     */
    private void addPayPageLogs(List<String> enterLogs, List<String> unlockLogs, boolean paypage) {
        String enterLogFormat = paypage ? "paypage_%s_enter" : "paypage_pop_%s_enter";
        String unlockLogFormat = paypage ? "paypage_%s_unlock" : "paypage_pop_%s_unlock";
        enterLogs.add(String.format(enterLogFormat, "interplt"));
        unlockLogs.add(String.format(unlockLogFormat, "interplt"));
        if (editMedia.featureIntent != null && editMedia.featureIntent.fromAuxiliaryTool()) {
            enterLogs.add(String.format(enterLogFormat, "interplt_homepage"));
            unlockLogs.add(String.format(unlockLogFormat, "interplt_homepage"));
        }
        if (!paypage) {
            enterLogs.add("interplt_free_more_enter");
            unlockLogs.add("interplt_free_more_unlock");
        }
    }

    /**
     * Reports the generic enter event, plus one keyed by the feature intent name when the screen
     * was reached from the auxiliary tool or from a banner.
     */
    private void trackEnterEvent() {
        EventReporter.report("interplt_enter", "3.0.0");
        if (editMedia.featureIntent != null) {
            if (editMedia.featureIntent.fromAuxiliaryTool()) {
                EventReporter.report(editMedia.featureIntent.name + "_homepage_enter", "3.0.0");
            } else if (editMedia.featureIntent.fromBanner()) {
                EventReporter.report(editMedia.featureIntent.name + "_home_enter", "3.0.0");
            }
        }
    }

    /**
     * Follows the same pattern as trackEnterEvent for the back path.
     */
    private void trackBackEvent() {
        EventReporter.report("interplt_back", "3.0.0");
        if (editMedia.featureIntent != null) {
            if (editMedia.featureIntent.fromAuxiliaryTool()) {
                EventReporter.report(editMedia.featureIntent.name + "_homepage_back", "3.0.0");
            } else if (editMedia.featureIntent.fromBanner()) {
                EventReporter.report(editMedia.featureIntent.name + "_home_back", "3.0.0");
            }
        }
    }

    /**
     * Runs before consumeFreeTrial in clickSave, so hasFreeTrial here reflects the trial count
     * before this save.
     */
    private void trackSaveEvent() {
        EventReporter.report("savewith_interplt", "3.0.0");
        if (editMedia.featureIntent != null) {
            if (editMedia.featureIntent.fromAuxiliaryTool()) {
                EventReporter.report(editMedia.featureIntent.name + "_homepage_save", "3.0.0");
            } else if (editMedia.featureIntent.fromBanner()) {
                EventReporter.report(editMedia.featureIntent.name + "_home_save", "3.0.0");
                if (hasFreeTrial()) {
                    EventReporter.report("nterplt_home_free_save", "4.7.0");
                }
            }
        }

        if (hasFreeTrial()) {
            EventReporter.report("savewith_interplt_free", "3.0.0");
        }
    }

    @OnClick(R.id.iv_back)
    void clickBack() {
        // Ignores taps while finishing or when ClickThrottle reports a repeat click within its 800
        // ms window; once a save has started, back exits without asking.
        if (isFinishing()) {
            return;
        }
        if (ClickThrottle.isFastClick(800L)) {
            return;
        }

        if (saving) {
            exitActivity();
        } else {
            showQuitDialog();
        }
    }

    private void showQuitDialog() {
        // The positive button runs exitActivity; the negative button does nothing here.
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setSize(ScreenUtils.dpToPx(260.0f), ScreenUtils.dpToPx(190.0f));
        dialog.setTitleColor(Color.parseColor("#666666"));
        dialog.setTitle(getString(R.string.Quit));
        dialog.setContent(getString(R.string.edit_back_tip));
        dialog.setContentColor(Color.parseColor("#666666"));
        dialog.setPositiveText(getString(R.string.back_yes));
        dialog.setNegativeText(getString(R.string.back_no));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onPositive() {
                exitActivity();
            }

            @Override
            public void onNegative() {

            }
        });
        dialog.show();
    }

    @OnClick(R.id.view_pro)
    void clickPro() {
        if (ClickThrottle.isFastClick(200L)) {
            return;
        }
        ProParams proParams = ProParams.newInstance(4, null);
        addPayPageLogs(proParams.enterLogs, proParams.unlockLogs, false);
        ProActivity.launchPro(this, proParams);
    }

    @OnClick(R.id.view_pro_trial)
    void clickProTrial() {
        if (ClickThrottle.isFastClick(200L)) {
            return;
        }
        ProParams proParams = ProParams.newInstance(4, null);
        addPayPageLogs(proParams.enterLogs, proParams.unlockLogs, false);
        ProActivity.launchPro(this, proParams);
    }

    @OnClick(R.id.iv_save)
    void clickSave() {
        if (ClickThrottle.isFastClick(800L)) {
            return;
        }
        // A null save path aborts with a toast before any state changes.
        String outPath = exportModule.getSavePath();
        if (outPath == null) {
            ToastUtils.show("error");
            return;
        }
        // While the pro badge is shown, save becomes a pay page launch with full-page logs.
        // Otherwise saving is flagged, the modules are hidden, the save screen is launched, and
        // the trial is consumed and badges recomputed if the trial badge is visible.
        if (proView.isShown()) {
            ProParams proParams = ProParams.newInstance(4, null);
            addPayPageLogs(proParams.enterLogs, proParams.unlockLogs, true);
            ProActivity.launchPro(this, proParams);
        } else {
            saving = true;
            pauseModules();
            saveVideo(outPath);
            trackSaveEvent();
            if (proTrialView.isShown()) {
                consumeFreeTrial();
                updateProViews();
            }
        }
    }

    private void consumeFreeTrial() {
        // Acts only while trial uses remain; it updates the stored trial state, then refreshes the
        // badge text and reports the event.
        if (hasFreeTrial()) {
            EditStatus.updateFrameInterpolationProTrial();
            updateTrialText();
            EventReporter.report("interplt_home_free", "4.7.0");
        }
    }

    @Override
    protected void onDestroy() {
        // release is guarded, so calling it here is harmless if onPause already ran it.
        super.onDestroy();
        release();
    }

    @Override
    public void onBackPressed() {
        clickBack();
    }

    /**
     * Finishes when this is not the task root. As the task root, it either takes the
     * denied-permission path or requests permissions through FrameActivityPermissions and reports
     * the back event.
     */
    public void exitActivity() {
        if (!isTaskRoot()) {
            finish();
        } else if (PermissionHelper.isDenied(this)) {
            onPermissionDenied();
        } else {
            FrameActivityPermissions.requestAll(this);
            trackBackEvent();
        }
    }

    /**
     * Calls onShow on each of the three modules, so initModules must already have run.
     */
    public void clearModules() {
        coreModule.onShow();
        timelineModule.onShow();
        exportModule.onShow();
    }

    /**
     * The validity check is repeated inside the posted block because that block can run after the
     * activity has become invalid.
     */
    public void onTimeUpdate(long duration, long start, long current, long total) {
        if (isActivityInvalid()) {
            return;
        }
        runOnUiThread(() -> {
            if (isActivityInvalid()) {
                return;
            }
            timelineModule.updateTime(duration, start, current, total);
        });
    }

    /**
     * Uses the same double check as onTimeUpdate, also passing along the seeking flag.
     */
    public void onTimeChanged(long duration, long start, long current, long originalCurrent, long total, boolean seeking) {
        if (isActivityInvalid()) {
            return;
        }
        runOnUiThread(() -> {
            if (isActivityInvalid()) {
                return;
            }
            timelineModule.updateTimeChanged(duration, start, current, originalCurrent, total, seeking);
        });
    }

    // Three free trial uses of frame interpolation
    private boolean hasFreeTrial() {
        // With the count at 2 this is still true; at 3 it becomes false.
        return EditStatus.frameInterpolationProTrialCount < 3;
    }

    private void init() {
        // Modules come first because coreModule creates the player that the touch callbacks depend
        // on.
        initModules();
        transformView.setOnTouchListener(touchListener);
        transformHelper.addTouchStateListener(transformListener);

        lastProState = VipManager.getInstance().isPro();
    }

    private void initModules() {
        // Core must be built before the others because timeline and export are initialised with
        // its playbackController, which also becomes videoPlayer.
        coreModule = new FrameCoreModule(this);
        coreModule.initVideoPlayer();
        modules.add(coreModule);

        timelineModule = new FrameTimelineModule(this);
        timelineModule.init(coreModule.playbackController);
        modules.add(timelineModule);

        exportModule = new ExportModule(this);
        exportModule.init(coreModule.playbackController);
        modules.add(exportModule);

        videoPlayer = coreModule.playbackController;
    }

    // Passes the player's current viewport to the transform helper before a gesture starts
    private void applyTransformRect() {
        VideoPlaybackController controller = videoPlayer;
        if (controller == null) {
            return;
        }
        // The viewport array is read as four values and passed in order to setViewport.
        int[] viewport = controller.getTransform().getViewport();
        transformHelper.setViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
    }

    private void release() {
        // Clears videoPlayer before releasing modules so touch and transform callbacks that arrive
        // afterwards return early.
        if (released) {
            return;
        }
        released = true;

        videoPlayer = null;

        releaseModules();
    }

    private void releaseModules() {
        for (BaseFrameModule module : modules) {
            module.release();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop sends onPause to every module, while a save sends onHide through pauseModules.
        stopModules();

        if(screenRecorder != null){
            screenRecorder.stop();
            screenRecorder = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releasing here when finishing frees the player at pause rather than waiting for
        // onDestroy.
        if (isFinishing()) {
            release();
        }
    }

    public void refreshExport() {
        exportModule.refresh();
    }

    private void stopModules() {
        for (BaseFrameModule module : modules) {
            module.onPause();
        }
    }

    private void pauseModules() {
        for (BaseFrameModule module : modules) {
            module.onHide();
        }
    }

    /**
     * Pushes the helper's rect to the player on every update, skipping this after release; start,
     * stop and state changes are ignored.
     */
    private final PhotoDisplayController.TouchStateListener transformListener = new PhotoDisplayController.TouchStateListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onUpdate() {
            if (videoPlayer != null) {
                videoPlayer.getTransform().setRect(transformHelper.getRect());
            }
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onStateChange(int state) {
        }
    };

    /**
     * Opens the album screen with a slide-out animation and finishes this one.
     */
    void backToAlbum() {
        AlbumActivity.launch(this);
        overridePendingTransition(0, R.anim.slide_right_out);
        finish();
    }

    private void saveVideo(String outPath) {
        // Describes the exported file using the player's duration and size, marks it as a
        // non-deletable video and asks for the VIP banner on the save screen.
        SavedMedia media = new SavedMedia();
        media.addMedia(outPath);
        media.duration = videoPlayer.getDuration();
        Size size = videoPlayer.getSize();
        media.width = size.getWidth();
        media.height = size.getHeight();
        media.enableDeleteMedia = false;

        media.isVideo = true;
        SaveParameter parameter = SaveParameter.from(5);
        parameter.showVipBanner = true;
        SaveActivity.launch(this, media, parameter);
        exportModule.onSaved(media);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the request code and grant results to FrameActivityPermissions.onResult.
        FrameActivityPermissions.onResult(this, requestCode, grantResults);
    }

    /**
     * Both the denied and never-ask cases go back to PermissionHelper.requestPermissions.
     */
    public void onPermissionDenied() {
        PermissionHelper.requestPermissions(this);
    }

    public void onPermissionNeverAsk() {
        PermissionHelper.requestPermissions(this);
    }

    private void checkProState() {
        // isPro is read again to store the new value, then the badges are rebuilt.
        if (lastProState != VipManager.getInstance().isPro()) {
            lastProState = VipManager.getInstance().isPro();
            updateProViews();
        }
    }

    public void updateProViews() {
        // Pro users see neither badge. Otherwise the trial badge takes priority while uses remain,
        // and only when it is hidden is the pro badge refreshed or set to state false.
        if (VipManager.getInstance().isPro()) {
            proView.setVisibility(View.GONE);
            proTrialView.setVisibility(View.GONE);
            return;
        }

        if (updateProTrialView()) {
            return;
        }

        if (proView.getVisibility() == View.VISIBLE || VipManager.getInstance().isPro()) {
            proView.refresh();
        } else {
            proView.setState(false);
        }
    }

    private boolean updateProTrialView() {
        if (hasFreeTrial()) {
            // The text refresh and slide-in animation run only when the badge was not already
            // shown, so repeated calls leave it still.
            boolean needAnim = !proTrialView.isShown();
            proTrialView.setVisibility(View.VISIBLE);
            if (needAnim) {
                updateTrialText();
                int time = 300;
                AnimUtil.slideIn(proTrialView, ScreenUtils.dpToPx(100.0f), 0.0f, time);
            }
            return true;
        } else {
            proTrialView.setVisibility(View.GONE);
            return false;
        }
    }

    private void updateTrialText() {
        if (proTrialView == null) {
            return;
        }
        // Counts the current use: a stored count of 0 gives 2, 1 gives 1 (singular string), and 2
        // gives 0, which shows the last-trial text and the zero image.
        int freeTrialRemain = 3 - (EditStatus.frameInterpolationProTrialCount + 1);
        TextView tv = proTrialView.findViewById(R.id.tv_pro_trial);

        if (freeTrialRemain > 0) {
            tv.setText(String.format(getString(freeTrialRemain == 1 ? R.string.beauty_pro_trial_remain1 : R.string.beauty_pro_trial_remain), freeTrialRemain));
        } else {
            tv.setText(getString(R.string.beauty_pro_trial_last));
        }

        ImageView ivTrial = proTrialView.findViewById(R.id.iv_pro_trial);
        int resId;
        if (freeTrialRemain == 2) {
            resId = R.drawable.toast_magic_time_2;
        } else if (freeTrialRemain == 1) {
            resId = R.drawable.toast_magic_time_1;
        } else {
            resId = R.drawable.toast_magic_time_0;
        }
        ivTrial.setImageResource(resId);
    }

}
