/*
 * Runs an editing screen for one video: it reads the media and edit log from the launching Intent
 * and builds a list of screen modules that share one VideoPlayer. Pause, save and release events
 * go to each module through that list, so a module takes part only once it has been added; the
 * crop module joins on first show. Saving and exiting go through
 * VideoToGifActivityPermissionsDispatcher, and analytics events are reported on enter, save and
 * back. A released flag makes teardown run once, whether it starts from a finishing pause or from
 * onDestroy.
 */
package com.weltetec.xt.activity.togif.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.helper.ActivityLaunchTracker;
import com.weltetec.xt.helper.PermissionHelper;
import com.weltetec.xt.activity.AlbumActivity;
import com.weltetec.xt.activity.BaseActivity;
import com.weltetec.xt.bean.EditLog;
import com.weltetec.xt.bean.VideoEditMedia;
import app.billing.EventReporter;
import com.weltetec.xt.render.video.player.core.VideoPlayer;
import app.dialog.ConfirmDialog;
import app.util.ClickThrottle;
import app.toast.ToastUtils;
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoToGifActivity extends BaseActivity {

    @BindView(R.id.iv_save)
    ImageView ivSave;
    /**
     * Set by the first release() call; later calls return at once, so the modules are released
     * only once.
     */
    private boolean released;

    VideoEditMedia editMedia;
    EditLog editLog;
    VideoPlayer player;
    /**
     * Every module added here receives the pause, save and release loops. A capacity of 4 fits the
     * three modules built in initModules plus the crop module added later.
     */
    final List<ActivityModule> modules = new ArrayList<>(4);
    ToGifVideoPlayModule playModule;
    ToGifQualityModule qualityModule;
    ToGifExportQualityModule exportModule;
    ToGifCropModule cropModule;

    /**
     * The play module is prepared first because its player is copied into the player field and
     * then bound into the quality and export modules.
     */
    private void initModules() {
        playModule = new ToGifVideoPlayModule(this);
        playModule.prepare();
        modules.add(playModule);
        player = playModule.player;

        qualityModule = new ToGifQualityModule(this);
        qualityModule.bindPlayer(player);
        modules.add(qualityModule);

        exportModule = new ToGifExportQualityModule(this);
        exportModule.bindPlayer(player);
        modules.add(exportModule);
    }

    /**
     * Calls release() on each module in list order, including the crop module if it has been
     * shown; reached only from release().
     */
    private void startModules() {
        for (ActivityModule m : modules) {
            m.release();
        }
    }

    /**
     * Lets each module currently in the list record its edits; called from clickSave right after
     * the permission-checked save request.
     */
    private void saveModules() {
        for (ActivityModule m : modules) {
            m.onSave();
        }
    }

    /**
     * Passes the media and edit log as Intent extras, turns off the transition animation, and
     * brackets startActivity with the ActivityLaunchTracker markLaunching and markLaunched calls;
     * when finish is true the caller closes afterwards.
     */
    public static void launch(Activity a, VideoEditMedia media, EditLog editLog, boolean finish) {
        ActivityLaunchTracker.markLaunching(VideoToGifActivity.class);
        Intent intent = new Intent(a, VideoToGifActivity.class);
        intent.putExtra("editMedia", media);
        intent.putExtra("editLog", editLog);
        a.startActivity(intent);
        a.overridePendingTransition(0, 0);
        ActivityLaunchTracker.markLaunched(VideoToGifActivity.class);
        if (finish) {
            a.finish();
        }

    }

    @Override
    protected Object getLayoutRes() {
        return R.layout.activity_video_to_gif;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing edit log is replaced by an empty one, so later code can rely on it being
        // non-null.
        editLog = getIntent().getParcelableExtra("editLog");
        if (editLog == null) {
            editLog = new EditLog();
        }
        editMedia = getIntent().getParcelableExtra("editMedia");
        // Without valid media the screen closes at once and init() is skipped, so the module list
        // stays empty and player stays null; the pause and destroy loops then do nothing and
        // clickSave returns early.
        if (editMedia == null || !editMedia.valid()) {
            ToastUtils.show("Exception!");
            finish();
        } else {
            init();
            reportEnterLog();
        }
    }

    /**
     * Always reports gif_enter, adds the save-page event when the media came from a save, and adds
     * the homepage event when its feature intent reports an auxiliary tool.
     */
    private void reportEnterLog() {
        EventReporter.report("gif_enter", "4.8.0");
        if (editMedia.fromSave()) {
            EventReporter.logPageEvent("savepage_gif_edit_enter", "4.8.0");
        }
        if (editMedia.featureIntent != null && editMedia.featureIntent.fromAuxiliaryTool()) {
            EventReporter.report("gif_homepage_enter", "4.8.0");
        }
    }

    private void init() {
        initModules();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    /**
     * Nulls player before releasing the modules, so a save tap that arrives afterwards fails the
     * null check in clickSave.
     */
    private void release() {
        if (released) {
            return;
        }
        released = true;
        player = null;
        startModules();
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ActivityModule m : modules) {
            m.onPause();
        }
        // When finishing, releases here instead of waiting for onDestroy; the released flag then
        // turns the later call into a no-op.
        if (isFinishing()) {
            release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        VideoToGifActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Both the denied outcome and the never-ask outcome show the same permission tip.
     */
    public void onPermissionDenied() {
        PermissionHelper.showPermissionTip(this);
    }

    public void onPermissionNeverAsk() {
        PermissionHelper.showPermissionTip(this);
    }

    @OnClick({R.id.iv_back})
    void clickBack() {
        // Once the screen is finishing, taps and back presses do nothing, so no quit dialog opens
        // over a closing screen.
        if (isFinishing()) {
            return;
        }
        if (ClickThrottle.canClick(800L)) {
            showQuitDialog();
        }
    }

    @Override
    public void onBackPressed() {
        clickBack();
    }

    @OnClick({R.id.iv_save})
    public void clickSave() {
        // A save needs a player that exists and reports ready; this ignores taps before playback
        // is prepared and after release().
        if (player == null || !player.isReady()) {
            return;
        }
        // If permission was already denied, only the tip is shown. Otherwise the save button is
        // throttled, the dispatcher starts the permission-checked save, the modules run onSave,
        // and the save events are reported.
        if (PermissionHelper.isPermissionDenied(this)) {
            onPermissionDenied();
        } else {
            ClickThrottle.throttle(this, ivSave);
            VideoToGifActivityPermissionsDispatcher.saveWithPermissionCheck(this);
            saveModules();
            reportSaveLog();
        }
    }

    public void exitPage() {
        // When another activity sits below this one in the task, exiting just finishes. Only the
        // task root goes through the permission-checked exit and reports the back events.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        if (PermissionHelper.isPermissionDenied(this)) {
            onPermissionDenied();
        } else {
            VideoToGifActivityPermissionsDispatcher.exitWithPermissionCheck(this);
            reportBackLog();
        }
    }

    private void reportBackLog() {
        EventReporter.report("gif_back", "4.8.0");
        if (editMedia.featureIntent != null && editMedia.featureIntent.fromAuxiliaryTool()) {
            EventReporter.report("gif_homepage_back", "4.8.0");
        }
    }

    private void reportSaveLog() {
        EventReporter.report("savewith_gif", "4.8.0");
        if (editMedia.fromSave()) {
            EventReporter.logPageEvent("savepage_gif_edit_save", "4.8.0");
        }
        if (editMedia.featureIntent != null && editMedia.featureIntent.fromAuxiliaryTool()) {
            EventReporter.report("gif_homepage_save", "4.8.0");
        }
    }

    void backToAlbum() {
        AlbumActivity.launch(this);
        overridePendingTransition(0, R.anim.slide_right_out);
        finish();
    }

    private void showQuitDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        // Sets the dialog to 260 by 190 dp converted to pixels; confirming calls exitPage, and
        // cancel takes no action here.
        dialog.setSize(ScreenUtils.dpToPx(260.0F), ScreenUtils.dpToPx(190.0F));
        dialog.setTitleColor(Color.parseColor("#666666"));
        dialog.setTitle(getString(R.string.Quit));
        dialog.setMessage(getString(R.string.edit_back_tip));
        dialog.setMessageColor(Color.parseColor("#666666"));
        dialog.setConfirmText(getString(R.string.back_yes));
        dialog.setCancelText(getString(R.string.back_no));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                exitPage();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.showDialog();
    }

    /**
     * Calls onReady on each module currently in the list.
     */
    public void stopModules() {
        for (ActivityModule m : modules) {
            m.onReady();
        }
    }

    /**
     * The crop module is bound to the current player and gets onReady once, when it is created. It
     * is then added to modules so the later pause, save and release loops include it; show() runs
     * on every call.
     */
    void showCropModule() {
        // created lazily on first use
        if (cropModule == null) {
            cropModule = new ToGifCropModule(this);
            cropModule.bindPlayer(player);
            cropModule.onReady();
            modules.add(cropModule);
        }
        cropModule.show();
    }
}
