/*
 * Runs the image enhancement editor: it takes the media and edit log passed in the launch intent,
 * builds an EnhanceCoreModule that owns the ImageRenderer, and lets the user pan and zoom the
 * preview through touch events that PhotoDisplayController turns into a matrix written back to the
 * renderer's params. Saving hands the enhanced file path to SaveActivity, and paywall views decide
 * whether a save goes through, uses one of three free trials, or opens the Pro page. The renderer
 * field is shared by all touch handlers and is nulled on release, which is why each handler checks
 * it before use.
 */
package com.weltetec.xt.activity.enhance.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.weltetec.xt.bean.ImageEditMedia;
import com.weltetec.xt.bean.ProParams;
import com.weltetec.xt.bean.SaveParameter;
import com.weltetec.xt.bean.SavedMedia;
import app.billing.VipManager;
import com.weltetec.xt.manager.ScreenRecordManager;
import app.billing.EventReporter;
import com.weltetec.xt.render.core.renderer.image.ImageRenderer;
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

import java.util.List;

public class ImageEnhanceActivity extends BaseActivity {

    /**
     * Wraps the launch between ActivityLaunchTracker start and end marks and disables the
     * transition animation; the extras keys here must match the ones read in onCreate.
     */
    static public void start(Activity context, ImageEditMedia editMedia, EditLog editLog) {
        ActivityLaunchTracker.markStart(ImageEnhanceActivity.class);
        Intent intent = new Intent(context, ImageEnhanceActivity.class);
        intent.putExtra("editMedia", editMedia);
        intent.putExtra("editLog", editLog);
        context.startActivity(intent);
        context.overridePendingTransition(0, 0);
        ActivityLaunchTracker.markEnd(ImageEnhanceActivity.class);
    }


    @BindView(R.id.cl_root)
    XConstraintLayout rootView;
    @BindView(R.id.fl_video_layout)
    FrameLayout surfaceLayout;
    @BindView(R.id.sv_render)
    SurfaceView renderSv;
    @BindView(R.id.view_transform)
    TransformView transformView;
    @BindView(R.id.view_surface_mask)
    View surfaceMaskView;
    @BindView(R.id.view_pro)
    ProView proView;
    @BindView(R.id.view_pro_trial)
    View proTrialView;

    /**
     * Same instance as core.renderer; set to null by release so later touch events and
     * refreshEffect become no-ops.
     */
    ImageRenderer renderer;
    EnhanceCoreModule core;
    EditLog editLog;
    ImageEditMedia editMedia;
    /**
     * Pro status seen at creation, compared in onResume so the paywall views refresh only when
     * membership actually changed.
     */
    private boolean proState;
    private ScreenRecordManager screenRecorder;
    /**
     * Guards release so it runs once, since both onPause (when finishing) and onDestroy call it.
     */
    private boolean released;
    final PhotoDisplayController touchHelper = new PhotoDisplayController();


    @Override
    protected Object getLayoutResId() {
        return R.layout.activity_image_enhance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editLog = getIntent().getParcelableExtra("editLog");
        // A missing edit log is replaced with an empty one so later code can rely on it being
        // non-null.
        editLog = editLog == null ? new EditLog() : editLog;


        editMedia = getIntent().getParcelableExtra("editMedia");
        // Invalid media finishes before initView, so core stays null; release tolerates that.
        if (editMedia == null || !editMedia.valid()) {
            ToastUtils.show("Exception!");
            finish();
            return;
        }
        EditStatus.reset();

        initView();

        trackEnterEvents();
    }


    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        transformView.setOnTouchListener(touchListener);
        touchHelper.setListener(touchCallback);

        core = new EnhanceCoreModule(this);
        // The renderer is read from core only after initPlayer has run.
        core.initPlayer();
        renderer = core.renderer;

        proState = VipManager.getInstance().isPro();
    }


    /**
     * Pushes the controller's current matrix to the renderer, first giving the controller the
     * renderer's rect if it has none yet.
     */
    public void refreshEffect() {
        if (renderer == null) {
            return;
        }
        syncTouchRect();
        float[] matrix = touchHelper.getMatrix();
        renderer.getParams().setMatrix(matrix);
    }

    private final BaseTouchView.TouchListener touchListener = new BaseTouchView.TouchListener() {
        @Override
        public boolean onTouchDown(MotionEvent event) {
            if (renderer != null && renderer.hasTouchTarget()) {
                // The controller's rect is set lazily from the renderer's four rect values the
                // first time it is needed.
                if (!touchHelper.isReady()) {
                    int[] rect = renderer.getParams().getRect();
                    touchHelper.setRect(rect[0], rect[1], rect[2], rect[3]);
                }
                touchHelper.onTouchStart(event);
                transformView.transforming = true;
                transformView.touchEnabled = true;
                transformView.moveEnabled = true;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onTouchMove(MotionEvent event) {
            // Only the single-finger path checks transforming, which onSecondPointer clears once a
            // second finger lands.
            if (transformView.transforming) {
                // Moves are skipped while ClickThrottle reports the current time as blocked.
                if (renderer != null && !ClickThrottle.isBlocked(ClickThrottle.getCurrent())) {
                    touchHelper.onTouchMove(event);
                    renderer.getParams().setMatrix(touchHelper.getMatrix());
                }
            }
        }

        // Unlike onTouchMove, drags update the matrix whether or not transforming is set, still
        // subject to the same throttle check.
        @Override
        public void onTouchDrag(MotionEvent event) {
            if (renderer != null && !ClickThrottle.isBlocked(ClickThrottle.getCurrent())) {
                touchHelper.onTouchMove(event);
                renderer.getParams().setMatrix(touchHelper.getMatrix());
            }
        }

        @Override
        public void onSecondPointer(MotionEvent event) {
            // Exactly two pointers ends single-finger transforming; other counts leave the flag as
            // it is.
            if (event.getPointerCount() == 2) {
                transformView.transforming = false;
            }
        }

        // Up and cancel both reset the controller and switch off touch and move on the transform
        // view; transforming itself is left unchanged.
        @Override
        public void onTouchUp(MotionEvent event) {
            if (renderer != null) {
                touchHelper.reset();
            }
            transformView.touchEnabled = false;
            transformView.moveEnabled = false;
        }

        @Override
        public void onTouchCancel(MotionEvent event) {
            if (renderer != null) {
                touchHelper.reset();
            }
            transformView.touchEnabled = false;
            transformView.moveEnabled = false;
        }

        // Forwarding to the controller can trigger touchCallback.onEnd, which commits the final
        // matrix.
        @Override
        public void onTouchEnd(MotionEvent event) {
            touchHelper.onTouchEnd(event);
        }
    };

    private final PhotoDisplayController.TouchStateListener touchCallback = new PhotoDisplayController.TouchStateListener() {
        @Override
        public void onMove() {

        }

        @Override
        public void onPointerChange(int pointerCount) {

        }

        @Override
        public void onCancel() {

        }

        // The only callback with work: it copies the gesture's final matrix to the renderer.
        @Override
        public void onEnd() {
            if (renderer != null) {
                renderer.getParams().setMatrix(touchHelper.getMatrix());
            }
        }
    };

    /**
     * Caller must ensure renderer is non-null; refreshEffect checks this before calling.
     */
    private void syncTouchRect() {
        if (touchHelper.isReady()) {
            return;
        }
        int[] rect = renderer.getParams().getRect();
        touchHelper.setRect(rect[0], rect[1], rect[2], rect[3]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkProStateChange();

        // Any recorder left from an earlier resume is stopped before the shared instance is
        // fetched and started again, so it is not started twice.
        if (screenRecorder != null) {
            screenRecorder.stop();
        }
        screenRecorder = ScreenRecordManager.getInstance(this);
        screenRecorder.setCallback(new ScreenRecordManager.RecordCallback() {
            @Override
            public void onRecord(String path) {
                EventReporter.report("editpage_record", "4.8.0");
            }

            @Override
            public void onScreenshot(String path) {
                EventReporter.report("editpage_screenshot", "4.8.0");
            }
        });
        screenRecorder.start();
    }

    /**
     * Stopping and dropping the recorder here pairs with the start in onResume, so recording runs
     * only while the screen is visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (screenRecorder != null) {
            screenRecorder.stop();
            screenRecorder = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releasing early while finishing frees the renderer before onDestroy, which may arrive
        // later.
        if (isFinishing()) {
            release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    private void release() {
        if (released) {
            return;
        }
        released = true;
        renderer = null;

        if (core != null) {
            core.destroy();
        }
    }

    public void onPermissionDenied() {
        PermissionHelper.openSettings(this);
    }

    public void onPermissionNeverAsk() {
        PermissionHelper.openSettings(this);
    }

    /**
     * Permission results are passed on to PermissionResultHandler with this activity.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionResultHandler.handleResult(this, requestCode, grantResults);
    }

    @Override
    public void onBackPressed() {
        clickBack();
    }

    @OnClick
    void clickBack() {
        // Back taps within 400 ms of a previous click are ignored, and nothing happens once the
        // activity is finishing.
        if (isFinishing() || ClickThrottle.isThrottled(400)) {
            return;
        }
        EventReporter.report("editpage_back", "1.4.0");
        showQuitDialog();
    }


    @OnClick
    void clickPro() {
        if (ClickThrottle.isThrottled(200)) {
            return;
        }
        // Both Pro entry points build the same params with fromSave false, so their log names use
        // the pop prefix and include the hd_free_more entries.
        ProParams params = ProParams.newInstance(4, null);
        addProLogs(params.enterLogs, params.unlockLogs, false);
        ProActivity.launchPro(this, params);
    }

    @OnClick
    void clickProTrial() {
        if (ClickThrottle.isThrottled(200)) {
            return;
        }
        ProParams params = ProParams.newInstance(4, null);
        addProLogs(params.enterLogs, params.unlockLogs, false);
        ProActivity.launchPro(this, params);
    }

    @OnClick
    void clickSave() {
        // The order here matters: a visible Pro view blocks the save, an empty enhanced path stops
        // with an error toast, and only a completed save uses a trial.
        if (ClickThrottle.isThrottled(800)) {
            return;
        }
        EventReporter.report("hd_save_clicktimes", "3.0.0");
        if (proView.isShown()) {
            ProParams params = ProParams.newInstance(4, null);
            addProLogs(params.enterLogs, params.unlockLogs, true);
            ProActivity.launchPro(this, params);
            return;
        }
        String path = core.getEnhancedPath();
        if (TextUtils.isEmpty(path)) {
            ToastUtils.show("error");
            return;
        }
        openSaveActivity(path);

        core.resetEnhance();
        trackSaveEvents();
        // The trial count is used only when the trial banner was visible at save time;
        // updateProViews then either shows the next count or hides the banner.
        if (proTrialView.isShown()) {
            consumeProTrialCount();
            updateProViews();
            EventReporter.report("hd_free", "4.5.0");
        }
    }

    /**
     * Example: fromSave true gives paypage_hd_enter and paypage_hd_unlock; fromSave false gives
     * paypage_pop_hd_enter and paypage_pop_hd_unlock plus hd_free_more_enter and
     * hd_free_more_unlock. A source from an auxiliary tool adds the matching hd_homepage entries
     * in either case.
     */
    private void addProLogs(List<String> enterLogs, List<String> unlockLogs, boolean fromSave) {
        String enterFormat = fromSave ? "paypage_%s_enter" : "paypage_pop_%s_enter";
        String unlockFormat = fromSave ? "paypage_%s_unlock" : "paypage_pop_%s_unlock";
        enterLogs.add(String.format(enterFormat, "hd"));
        unlockLogs.add(String.format(unlockFormat, "hd"));
        FeatureIntent intent = editMedia.featureIntent;
        if (intent != null && intent.fromAuxiliaryTool()) {
            enterLogs.add(String.format(enterFormat, "hd_homepage"));
            unlockLogs.add(String.format(unlockFormat, "hd_homepage"));
        }
        if (!fromSave) {
            enterLogs.add("hd_free_more_enter");
            unlockLogs.add("hd_free_more_unlock");
        }
    }

    /**
     * Pro users, or a disabled auxiliary config, hide both views. Otherwise the trial banner wins
     * while trials remain, and the Pro view is only refreshed if already visible or else shown.
     */
    void updateProViews() {
        if (VipManager.getInstance().isPro() || !AuxiliaryConfigHelper.isAuxiliaryEnabled()) {
            proView.setVisibility(View.GONE);
            proTrialView.setVisibility(View.GONE);
        } else {
            if (showProTrialIfNeeded()) {
                return;
            }
            if (proView.getVisibility() == View.VISIBLE || VipManager.getInstance().isPro()) {
                proView.refresh();
            } else {
                proView.show(false);
            }
        }
    }

    private void trackEnterEvents() {
        EventReporter.report("hd_enter", "3.0.0");
        FeatureIntent intent = editMedia.featureIntent;
        // Banner entry is checked first, so an intent matching both sources reports only the
        // banner event; the same precedence applies to the save and back trackers.
        if (intent != null && intent.fromBanner()) {
            EventReporter.report("hd_home_enter", "3.0.0");
        } else if (intent != null && intent.fromAuxiliaryTool()) {
            EventReporter.report(editMedia.featureIntent.name + "_homepage_enter", "3.0.0");
        }
    }

    private void trackSaveEvents() {
        EventReporter.report("savewith_hd", "3.0.0");
        FeatureIntent intent = editMedia.featureIntent;
        if (intent != null && intent.fromBanner()) {
            EventReporter.report("hd_home_save", "3.0.0");
        } else if (intent != null && intent.fromAuxiliaryTool()) {
            EventReporter.report(editMedia.featureIntent.name + "_homepage_save", "3.0.0");
        }
    }

    private void trackBackEvents() {
        EventReporter.report("hd_back", "3.0.0");
        FeatureIntent intent = editMedia.featureIntent;
        if (intent != null && intent.fromBanner()) {
            EventReporter.report("hd_home_back", "3.0.0");
        } else if (intent != null && intent.fromAuxiliaryTool()) {
            EventReporter.report(editMedia.featureIntent.name + "_homepage_back", "3.0.0");
        }
    }

    private void showQuitDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setSize(ScreenUtils.dpToPx(260), ScreenUtils.dpToPx(190));
        dialog.setTitleColor(Color.parseColor("#666666"));
        dialog.setTitle(getString(R.string.Quit));
        dialog.setContent(getString(R.string.edit_back_tip));
        dialog.setContentColor(Color.parseColor("#666666"));
        dialog.setPositiveText(getString(R.string.back_yes));
        dialog.setNegativeText(getString(R.string.back_no));
        // Closing the dialog runs exitEditor; confirming only records an event and leaves the
        // editor open.
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onClose() {
                exitEditor();
                EventReporter.report("editpage_back_close", "1.4.0");
            }

            @Override
            public void onConfirm() {
                EventReporter.report("editpage_back_yes", "1.4.0");
            }
        });
        dialog.show();
        EventReporter.report("editpage_back_pop", "1.4.0");
    }

    void exitEditor() {
        // If another activity is below this one, finishing is enough to go back; the album is
        // launched only when this is the task root.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // With permission denied, the user is sent to settings instead of leaving.
        if (PermissionHelper.isDenied(this)) {
            onPermissionDenied();
            return;
        }
        PermissionResultHandler.cancelPending(this);
        trackBackEvents();
        returnToAlbum();
    }

    private boolean showProTrialIfNeeded() {
        if (isProTrialAvailable()) {
            // The slide-in and text update run only when the banner goes from hidden to shown, so
            // repeated calls do not replay the animation.
            boolean needAnimate = !proTrialView.isShown();
            proTrialView.setVisibility(View.VISIBLE);
            if (needAnimate) {
                updateProTrialText();
                AnimUtil.slideIn(proTrialView, ScreenUtils.dpToPx(100), 0.0f, 300);
            }
            return true;
        } else {
            proTrialView.setVisibility(View.GONE);
            return false;
        }
    }

    private boolean isProTrialAvailable() {
        // Three free uses in all: counts 0, 1 and 2 allow a trial, and 3 or more do not.
        return EditStatus.enhanceProTrialCount < 3;
    }

    private void updateProTrialText() {
        if (proTrialView == null) {
            return;
        }
        // Remaining uses after the current one: count 0 gives 2 (plural text, time_2 icon), count
        // 1 gives 1 (singular text, time_1 icon), and count 2 gives 0 (last-use text, time_0
        // icon).
        int remain = 3 - (EditStatus.enhanceProTrialCount + 1);
        TextView textView = proTrialView.findViewById(R.id.tv_pro_trial);
        if (remain > 0) {
            textView.setText(String.format(getString(remain == 1 ? R.string.beauty_pro_trial_remain1 : R.string.beauty_pro_trial_remain), remain));
        } else {
            textView.setText(getString(R.string.beauty_pro_trial_last));
        }


        ImageView imageView = proTrialView.findViewById(R.id.iv_pro_trial);
        int res = R.drawable.toast_magic_time_0;
        if (remain == 2) {
            res = R.drawable.toast_magic_time_2;
        } else if (remain == 1) {
            res = R.drawable.toast_magic_time_1;
        }
        imageView.setImageResource(res);
    }

    private void consumeProTrialCount() {
        // Does nothing once all trials are used, so extra calls cannot push the count past the
        // limit.
        if (isProTrialAvailable()) {
            EditStatus.updateEnhanceProTrial();
            updateProTrialText();
        }
    }

    private void openSaveActivity(String path) {
        SavedMedia savedMedia = new SavedMedia();
        // Output size comes from the renderer, so this must run before release nulls it.
        Size size = renderer.getSize();
        savedMedia.width = size.getWidth();
        savedMedia.height = size.getHeight();
        savedMedia.enableDeleteMedia = false;
        savedMedia.isVideo = false;
        savedMedia.addMedia(path);

        SaveParameter param = SaveParameter.from(4);
        param.showVipBanner = true;
        SaveActivity.start(this, savedMedia, param);
        core.reportExportEvent(savedMedia);
    }

    private void checkProStateChange() {
        if (proState != VipManager.getInstance().isPro()) {
            proState = VipManager.getInstance().isPro();
            updateProViews();
        }
    }

    /**
     * Opens the album and then finishes this editor.
     */
    void returnToAlbum() {
        AlbumActivity.start(this);
        finish();
    }

}
