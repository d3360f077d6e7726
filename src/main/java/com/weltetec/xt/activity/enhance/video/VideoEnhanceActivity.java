/*
 * Runs the video enhancement editor screen. It reads the media and edit log from the launch intent
 * and builds three modules (core player, playback, save) that share one player. It turns touch
 * gestures into a pan and zoom transform on that player, and it runs the save, quit and paywall or
 * trial flows. Saving branches on saveModule's result path, where null means enhancement has not
 * finished. The trial count lives in the shared static EditStatus, so it outlasts this screen. On
 * stop the modules are stopped; they are destroyed exactly once, either from onPause while
 * finishing or from onDestroy.
 */
package com.weltetec.xt.activity.enhance.video;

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
import com.weltetec.xt.helper.AuxiliaryConfigHelper;
import com.weltetec.xt.helper.PermissionHelper;
import com.weltetec.xt.activity.AlbumActivity;
import com.weltetec.xt.activity.BaseActivity;
import com.weltetec.xt.activity.ProActivity;
import com.weltetec.xt.activity.SaveActivity;
import com.weltetec.xt.bean.EditLog;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.ProParams;
import com.weltetec.xt.bean.SaveParameter;
import com.weltetec.xt.bean.SavedMedia;
import com.weltetec.xt.bean.VideoEditMedia;
import app.billing.VipManager;
import com.weltetec.xt.manager.ScreenRecordManager;
import app.billing.EventReporter;
import app.dialog.ConfirmDialog;
import com.weltetec.xt.render.video.player.core.VideoEnhancePlayer;
import com.weltetec.xt.render.video.player.core.VideoPlayerBase;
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

public class VideoEnhanceActivity extends BaseActivity {
    @BindView(R.id.cl_root)
    XConstraintLayout rootView;
    @BindView(com.prilaren.album.R.id.cl_top_bar)
    ConstraintLayout topBar;
    @BindView(R.id.cl_bottom_bar)
    ConstraintLayout bottomBar;

    // video
    @BindView(R.id.sv_video)
    SurfaceView videoSv;
    @BindView(R.id.fl_video_panel)
    FrameLayout videoLayout;
    @BindView(R.id.view_surface_mask)
    View videoMaskView;
    @BindView(R.id.iv_play)
    ImageView playIv;

    @BindView(R.id.view_transform)
    TransformView transformView;

    // hd
    @BindView(R.id.view_pro)
    ProView proView;
    @BindView(R.id.view_pro_trial)
    View proTrialView;

    /**
     * Comes from the intent, falling back to a new EditLog when absent, so it is non-null once
     * onCreate passes.
     */
    EditLog editLog;
    /**
     * Required input: onCreate finishes the screen when it is null or invalid, so later methods
     * dereference it without checks.
     */
    VideoEditMedia editMedia;

    EnhanceCoreModule coreModule;
    PlayModule enhanceModule;
    SaveModule saveModule;

    /**
     * Modules are added in the order core, play, save, and the stop, save and destroy loops walk
     * them in that order; 5 is only the starting capacity.
     */
    final List<ActivityModule> modules = new ArrayList<>(5);
    /**
     * Same object as coreModule.player. release sets it to null, and the touch handlers and
     * applyTransformRect check for null, so gestures arriving after release do nothing.
     */
    private VideoEnhancePlayer videoPlayer;

    // helper
    final PhotoDisplayController touchHelper = new PhotoDisplayController();
    /**
     * Recreated on every resume and stopped and cleared on every stop.
     */
    private ScreenRecordManager screenRecorder;
    /**
     * Last seen VIP state, compared in checkProStatus so the pro views are refreshed only when it
     * changes.
     */
    private boolean isPro;

    /**
     * Makes release idempotent, since onPause (when finishing) and onDestroy both call it.
     */
    private boolean released;

    /**
     * The extras use the same keys onCreate reads back; transition ids 0 and 0 turn off the switch
     * animation.
     */
    public static void start(Activity activity, VideoEditMedia editMedia, EditLog editLog) {
        ActivityLaunchTracker.onLaunchStart(VideoEnhanceActivity.class);
        Intent intent = new Intent(activity, VideoEnhanceActivity.class);
        intent.putExtra("editMedia", editMedia);
        intent.putExtra("editLog", editLog);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
        ActivityLaunchTracker.onLaunchEnd(VideoEnhanceActivity.class);
    }

    @Override
    protected Object getLayoutId() {
        return R.layout.activity_video_enhance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        editLog = getIntent().getParcelableExtra("editLog");
        if (editLog == null) {
            editLog = new EditLog();
        }

        editMedia = getIntent().getParcelableExtra("editMedia");
        // The return matters: finish() does not end onCreate, and without it init would run with
        // no valid media.
        if (editMedia == null || !editMedia.valid()) {
            ToastUtils.show("Exception!");
            finish();
            return;
        }

        EditStatus.reset();

        init();
        logEnterEvent();
    }

    /**
     * hd_enter is always sent. A banner source takes precedence over an auxiliary-tool source; for
     * a tool named "x" the extra event is "x_homepage_enter".
     */
    private void logEnterEvent() {
        EventReporter.report("hd_enter", "3.0.0");
        if (editMedia.featureIntent != null && editMedia.featureIntent.fromBanner()) {
            EventReporter.report("hd_home_enter", "3.0.0");
        } else if (editMedia.featureIntent != null && editMedia.featureIntent.fromAuxiliaryTool()) {
            EventReporter.report(editMedia.featureIntent.name + "_homepage_enter", "3.0.0");
        }
    }

    private void logBackEvent() {
        EventReporter.report("hd_back", "3.0.0");
        if (editMedia.featureIntent != null && editMedia.featureIntent.fromBanner()) {
            EventReporter.report("hd_home_back", "3.0.0");
        } else if (editMedia.featureIntent != null && editMedia.featureIntent.fromAuxiliaryTool()) {
            EventReporter.report(editMedia.featureIntent.name + "_homepage_back", "3.0.0");
        }
    }

    /**
     * A non-null result path means an enhanced output exists, so the save counts as HD; otherwise
     * it counts as saving the original.
     */
    private void logSaveEvent() {
        if (saveModule.getResultPath() != null) {
            EventReporter.report("savewith_hd", "3.0.0");
        } else {
            EventReporter.report("savewith_original", "3.0.0");
        }
        if (editMedia.featureIntent != null && editMedia.featureIntent.fromBanner()) {
            EventReporter.report("hd_home_save", "3.0.0");
        } else if (editMedia.featureIntent != null && editMedia.featureIntent.fromAuxiliaryTool()) {
            EventReporter.report(editMedia.featureIntent.name + "_homepage_save", "3.0.0");
        }
    }

    /**
     * The core module must create its player first, because the play and save modules bind to
     * coreModule.player.
     */
    private void initModules() {
        coreModule = new EnhanceCoreModule(this);
        coreModule.initPlayer();
        modules.add(coreModule);

        enhanceModule = new PlayModule(this);
        enhanceModule.bindPlayer(coreModule.player);
        modules.add(enhanceModule);

        saveModule = new SaveModule(this);
        saveModule.bindPlayer(coreModule.player);
        modules.add(saveModule);

        videoPlayer = coreModule.player;
    }

    /**
     * isPro is sampled here, so checkProStatus on resume refreshes the pro views only if the VIP
     * state differs from this value.
     */
    private void init() {
        initModules();
        transformView.setOnTouchListener(touchListener);
        touchHelper.setTouchStateListener(stateListener);
        isPro = VipManager.getInstance().isPro();
    }

    /**
     * Copies the player's four viewport values, in order, into touchHelper so gesture math uses
     * the current video rectangle; it runs on each single-finger down.
     */
    private void applyTransformRect() {
        VideoPlayerBase player = videoPlayer;
        if (player == null) return;
        int[] data = player.getTransformer().getViewport();
        touchHelper.setViewport(data[0], data[1], data[2], data[3]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkProStatus();
        // Any previous recorder is stopped before it is replaced, so two never run at once.
        if (screenRecorder != null) {
            screenRecorder.stop();
        }
        screenRecorder = ScreenRecordManager.create(this);
        // Both callbacks only report page events and ignore the path.
        screenRecorder.setCallback(new ScreenRecordManager.RecordCallback() {
            @Override
            public void onRecord(String path) {
                EventReporter.sendPageEvent("editpage_record", "4.8.0");
            }

            @Override
            public void onScreenshot(String path) {
                EventReporter.sendPageEvent("editpage_screenshot", "4.8.0");
            }
        });
        screenRecorder.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopModules();
        if (screenRecorder != null) {
            screenRecorder.stop();
            screenRecorder = null;
        }
    }

    /**
     * For example, if the user buys VIP in ProActivity, the value differs on return and
     * refreshProView hides both pro views.
     */
    private void checkProStatus() {
        if (isPro != VipManager.getInstance().isPro()) {
            isPro = VipManager.getInstance().isPro();
            refreshProView();
        }
    }

    @Override
    public void onBackPressed() {
        // Routing through clickBack gives the back key the same throttle and quit dialog as the
        // on-screen button.
        clickBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing while finishing frees the modules before onDestroy; the released flag keeps
        // the later call from repeating it.
        if (isFinishing()) {
            release();
        }
    }

    private void release() {
        if (this.released) return;
        this.released = true;
        // videoPlayer is cleared before the modules are destroyed, so touch callbacks that arrive
        // meanwhile see null.
        this.videoPlayer = null;
        destroyModules();
    }

    private void stopModules() {
        for (ActivityModule module : modules) {
            module.onStop();
        }
    }

    /**
     * Calls onSave on each module; clickSave runs this just before opening the save screen.
     */
    private void pauseModules() {
        for (ActivityModule module : modules) {
            module.onSave();
        }
    }

    public void exitEditor() {
        // When not the task root the screen just finishes. Otherwise a denied permission shows the
        // dialog; else the dispatcher exits with its permission check. Only that last path logs
        // the back event.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        if (PermissionHelper.isPermissionDenied(this)) {
            onPermissionDenied();
            return;
        }
        VideoEnhancePermissionDispatcher.exitWithPermissionCheck(this);
        logBackEvent();
    }

    /**
     * The fixed order core, play, save does not depend on the modules list.
     */
    void notifyModulesReady() {
        coreModule.onReady();
        enhanceModule.onReady();
        saveModule.onReady();
    }

    private void destroyModules() {
        for (ActivityModule module : modules) {
            module.destroy();
        }
    }

    /**
     * May be called off the UI thread. Validity is checked both before posting and inside the
     * runnable, because the activity can become invalid in between; the four values pass through
     * unchanged.
     */
    void updateProgress(long rp, long bp, long rv, long bv) {
        if (this.isActivityInvalid()) return;
        runOnUiThread(() -> {
            if (this.isActivityInvalid()) return;
            this.enhanceModule.updateProgress(rp, bp, rv, bv);
        });
    }

    void continueSave() {
        this.saveModule.continueProcess();
    }

    void updatePlayRange(long time, long duration, long startPt, long endPt, long step, boolean addTimeWhenCrop) {
        if (this.isActivityInvalid()) return;
        runOnUiThread(() -> {
            if (this.isActivityInvalid()) return;
            this.enhanceModule.updatePlayRange(time, duration, startPt, endPt, step, addTimeWhenCrop);
        });
    }

    /**
     * Finishing after the launch keeps this editor off the back stack.
     */
    void openAlbum() {
        AlbumActivity.launch(this);
        overridePendingTransition(0, R.anim.slide_right_out);
        finish();
    }


    //region permission
    public void onPermissionDenied() {
        PermissionHelper.showPermissionDialog(this);
    }

    /**
     * Both the denied and never-ask callbacks show the same permission dialog.
     */
    public void onPermissionNeverAsk() {
        PermissionHelper.showPermissionDialog(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher picks the permission callback from the request code and grant results.
        VideoEnhancePermissionDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
    //endregion


    // action
    @OnClick(com.weltetec.moledetect.R.id.iv_back)
    void clickBack() {
        // Ignores taps while finishing or within 800 ms of the previous throttled click.
        if (isFinishing() || ClickThrottle.isFastClick(800L)) return;
        showQuitDialog();
    }

    @OnClick(R.id.view_pro)
    void clickPro() {
        if (ClickThrottle.isFastClick(200L)) return;
        // Same paywall launch as clickProTrial, logged as the pop variant because fromSaveClick is
        // false.
        ProParams proParams = ProParams.newInstance(4, null);
        addProLogs(proParams.enterLogs, proParams.unlockLogs, false);
        ProActivity.launchPro(this, proParams);
    }

    @OnClick(R.id.view_pro_trial)
    void clickProTrial() {
        if (ClickThrottle.isFastClick(200L)) return;
        ProParams proParams = ProParams.newInstance(4, null);
        addProLogs(proParams.enterLogs, proParams.unlockLogs, false);
        ProActivity.launchPro(this, proParams);
    }

    @OnClick(R.id.iv_save)
    void clickSave() {
        if (ClickThrottle.isFastClick(800L)) return;
        EventReporter.report("hd_save_clicktimes", "3.0.0");
        // A visible proView means the feature is locked, so saving is replaced by the paywall with
        // save-click logs.
        if (proView.isShown()) {
            ProParams proParams = ProParams.newInstance(4, null);
            addProLogs(proParams.enterLogs, proParams.unlockLogs, true);
            ProActivity.launchPro(this, proParams);
            return;
        }

        String unfinishedEditPath = saveModule.getResultPath();
        // Null means enhancement is unfinished: playback is paused and the user chooses between
        // continuing and saving the original.
        if (unfinishedEditPath == null) {
            this.coreModule.pauseVideo();
            showUnfinishedSaveDialog();
        } else {
            pauseModules();
            openSaveActivity(unfinishedEditPath);
            logSaveEvent();
            // A trial is consumed only after the enhanced result's save screen opens; the refresh
            // then hides the banner once trials run out.
            if (proTrialView.isShown()) {
                consumeProTrial();
                refreshProView();
                EventReporter.report("hd_free", "4.5.0");
            }
        }
    }

    private void consumeProTrial() {
        // Counts a trial only while fewer than three are used, then updates the banner text.
        if (hasProTrialLeft()) {
            EditStatus.updateEnhanceProTrial();
            updateProTrialText();
        }
    }

    /**
     * From a save click with an auxiliary-tool source, enterEvents gets "paypage_hd_enter" and
     * "paypage_hd_homepage_enter". From the pro views it gets "paypage_pop_hd_enter" plus
     * "hd_free_more_enter"; unlock events follow the same pattern.
     */
    private void addProLogs(List<String> enterEvents, List<String> unlockEvents, boolean fromSaveClick) {
        String enterLogPattern;
        if (fromSaveClick) {
            enterLogPattern = "paypage_%s_enter";
        } else {
            enterLogPattern = "paypage_pop_%s_enter";
        }
        String unlockLogPattern;
        if (fromSaveClick) {
            unlockLogPattern = "paypage_%s_unlock";
        } else {
            unlockLogPattern = "paypage_pop_%s_unlock";
        }
        enterEvents.add(String.format(enterLogPattern, "hd"));
        unlockEvents.add(String.format(unlockLogPattern, "hd"));
        if (editMedia.featureIntent != null && editMedia.featureIntent.fromAuxiliaryTool()) {
            enterEvents.add(String.format(enterLogPattern, "hd_homepage"));
            unlockEvents.add(String.format(unlockLogPattern, "hd_homepage"));
        }
        if (!fromSaveClick) {
            enterEvents.add("hd_free_more_enter");
            unlockEvents.add("hd_free_more_unlock");
        }
    }

    /**
     * Needs a non-null videoPlayer, since duration and size are read from it. The record holds one
     * path, and deleting it is disabled.
     */
    private void openSaveActivity(String unfinishedEditPath) {
        SavedMedia savedMedia = new SavedMedia();
        savedMedia.addMedia(unfinishedEditPath);
        savedMedia.duration = this.videoPlayer.getDuration();
        Size size = this.videoPlayer.getVideoSize();
        savedMedia.width = size.getWidth();
        savedMedia.height = size.getHeight();
        savedMedia.enableDeleteMedia = false;
        savedMedia.isVideo = true;
        SaveParameter param = SaveParameter.from(4);
        param.showVipBanner = true;
        SaveActivity.launch(this, savedMedia, param);
        // saveModule receives the same SavedMedia that was handed to SaveActivity.
        this.saveModule.setSavedMedia(savedMedia);
    }

    private void showUnfinishedSaveDialog() {
        // 80% of screen width, e.g. 864 px on a 1080 px screen; the height -2 equals
        // ViewGroup.LayoutParams.WRAP_CONTENT.
        int dialogWidth = (int) (ScreenUtils.getScreenWidth() * 0.8f);
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setSize(dialogWidth, -2);
        confirmDialog.setPositiveText(getString(R.string.hdrestore_unfinish_save_pop_continue));
        confirmDialog.setNegativeText(getString(R.string.hdrestore_unfinish_save_pop_saveoriginal));
        confirmDialog.setContent(getString(R.string.hdrestore_unfinish_save_pop_text));
        confirmDialog.setTitle(getString(R.string.hdrestore_unfinish_save_pop_title));

        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onPositive() {
                // Continue resumes enhancement; the other button saves the original editUri
                // instead of a result.
                saveModule.continueProcess();
                EventReporter.report("hd_save_unfinish_pop_continue", "3.0.0");
            }

            @Override
            public void onNegative() {
                openSaveActivity(editMedia.editUri);
                logSaveEvent();
                EventReporter.report("hd_save_unfinish_pop_saveoriginal", "3.0.0");
            }
        });
        confirmDialog.showDialog();
        EventReporter.report("hd_save_unfinish_pop_saveoriginal", "3.0.0");
    }


    private void showQuitDialog() {
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        // A fixed 250 by 210 dp dialog; only the positive button acts.
        confirmDialog.setSize(ScreenUtils.dpToPx(250.0f), ScreenUtils.dpToPx(210.0f));
        confirmDialog.setTitleColor(Color.parseColor("#666666"));
        confirmDialog.setTitle(getString(R.string.Quit));
        confirmDialog.setContent(getString(R.string.edit_back_tip));
        confirmDialog.setContentColor(Color.parseColor("#666666"));
        confirmDialog.setPositiveText(getString(R.string.back_yes));
        confirmDialog.setNegativeText(getString(R.string.back_no));

        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onPositive() {
                exitEditor();
            }

            @Override
            public void onNegative() {

            }
        });
        confirmDialog.showDialog();
    }



    void refreshProView() {
        // Both views are hidden for VIP users or when the pro feature is off. Otherwise the trial
        // banner, when trials remain, takes priority and the pro view is left untouched.
        if (VipManager.getInstance().isPro() || !AuxiliaryConfigHelper.isProEnabled()) {
            proView.setVisibility(View.GONE);
            proTrialView.setVisibility(View.GONE);
        } else {
            boolean showTrial = showProTrialView();
            if (showTrial) return;

            // An already visible proView is refreshed; otherwise show(false) is called.
            if (proView.getVisibility() == View.VISIBLE || VipManager.getInstance().isPro()) {
                proView.refresh();
            } else {
                proView.show(false);
            }
        }
    }

    private boolean showProTrialView() {
        if (hasProTrialLeft()) {
            // The text update and the slide-up (100 dp to 0 over 300 ms) happen only when the
            // banner was not already shown.
            boolean needAnim = !proTrialView.isShown();
            proTrialView.setVisibility(View.VISIBLE);
            if (needAnim) {
                updateProTrialText();
                AnimUtil.translateY(proTrialView, ScreenUtils.dpToPx(100.0f), 0.0f, 300);
            }
            return true;
        } else {
            proTrialView.setVisibility(View.GONE);
            return false;
        }
    }

    private boolean hasProTrialLeft() {
        // Three trials in all: counts 0, 1 and 2 allow one more.
        return EditStatus.enhanceProTrialCount < 3;
    }

    private void updateProTrialText() {
        if (proTrialView == null) return;
        // trials left after the current one
        int remain = 3 - (EditStatus.enhanceProTrialCount + 1);
        TextView trialText = proTrialView.findViewById(R.id.tv_pro_trial);
        if (remain > 0) {
            trialText.setText(String.format(getString(remain == 1 ? R.string.beauty_pro_trial_remain1 : R.string.beauty_pro_trial_remain), remain));
        } else {
            trialText.setText(getString(R.string.beauty_pro_trial_last));
        }
        ImageView trialIcon = proTrialView.findViewById(R.id.iv_pro_trial);
        int remainDrawable = R.drawable.toast_magic_time_0;
        if (remain == 2) {
            remainDrawable = R.drawable.toast_magic_time_2;
        } else if (remain == 1) {
            remainDrawable = R.drawable.toast_magic_time_1;
        }
        trialIcon.setImageResource(remainDrawable);
    }

    final BaseTouchView.TouchListener touchListener = new BaseTouchView.TouchListener() {
        @Override
        public boolean onSingleDown(MotionEvent event) {
            // Gestures are accepted only once the player is prepared. A down refreshes the
            // viewport, starts tracking, re-enables single-finger panning and pauses playback.
            if (videoPlayer == null || !videoPlayer.isPrepared()) {
                return false;
            }
            applyTransformRect();
            touchHelper.onSingleDown(event);
            transformView.enableSingleMove = true;
            coreModule.pauseVideo();
            return true;
        }

        @Override
        public void onSingleMove(MotionEvent event) {
            // Moves are dropped while ClickThrottle reports throttling at the current time.
            if (videoPlayer == null || ClickThrottle.isThrottled(ClickThrottle.currentTime())) {
                return;
            }
            if (transformView.enableSingleMove) {
                touchHelper.onMove(event);
                videoPlayer.getTransformer().setTransform(touchHelper.getTransform());
            }
        }

        @Override
        public void onMultiMove(MotionEvent event) {
            // Gestures with more than two pointers are ignored.
            if (videoPlayer == null || ClickThrottle.isThrottled(ClickThrottle.currentTime()) || event.getPointerCount() > 2) return;
            touchHelper.onMove(event);
            videoPlayer.getTransformer().setTransform(touchHelper.getTransform());
        }

        @Override
        public void onMultiDown(MotionEvent event) {
            touchHelper.onMultiDown(event);
        }

        @Override
        public void onMultiUp(MotionEvent event) {
            if (videoPlayer == null) {
                return;
            }
            touchHelper.onTouchUp();
        }

        @Override
        public void onSingleUp(MotionEvent event) {
            if (videoPlayer == null) {
                return;
            }
            touchHelper.onTouchUp();
        }

        @Override
        public void onPointerUp(MotionEvent event) {
            // When a finger lifts from a two-finger gesture, single-finger panning is turned off
            // until the next single down turns it back on, so the remaining finger does not pan.
            if (event.getPointerCount() == 2) {
                transformView.enableSingleMove = false;
            }
        }
    };

    /**
     * Only onTransformChanged acts, pushing touchHelper's current transform to the player when one
     * exists.
     */
    private final PhotoDisplayController.TouchStateListener stateListener = new PhotoDisplayController.TouchStateListener() {
        @Override
        public void onTouchStart() {

        }

        @Override
        public void onStateChanged(int state) {

        }

        @Override
        public void onTouchEnd() {

        }

        @Override
        public void onTransformChanged() {
            if (videoPlayer != null) {
                videoPlayer.getTransformer().setTransform(touchHelper.getTransform());
            }
        }
    };

}
