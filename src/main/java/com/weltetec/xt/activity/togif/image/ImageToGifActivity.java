/*
 * Previews a single image as a short GIF and lets the user pick an export quality and save. The
 * work is split into module objects kept in one list, and the activity passes ready, pause, save
 * and release to each of them in turn. onCreate checks the media passed in through the intent and
 * then builds the modules. The display module loads the media and owns the preview player, and the
 * quality module is given that same player. A playback module is created only when first shown.
 * Release is guarded by a flag, so it runs once whether it is triggered from onPause while
 * finishing or from onDestroy.
 */
package com.weltetec.xt.activity.togif.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.manager.ActivityLaunchTracker;
import com.weltetec.xt.manager.PermissionHelper;
import com.weltetec.xt.activity.AlbumActivity;
import com.weltetec.xt.activity.BaseActivity;
import com.weltetec.xt.bean.EditLog;
import com.weltetec.xt.bean.ImageEditMedia;
import app.billing.EventReporter;
import com.weltetec.xt.media.player.gif.image.GifPreviewPlayer;
import app.dialog.ConfirmDialog;
import app.util.ClickThrottle;
import app.util.ScreenUtils;
import app.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageToGifActivity extends BaseActivity {

    @BindView
    ImageView ivSave;
    ImageEditMedia editMedia;
    EditLog editLog;
    /**
     * The player owned by the display module, shared here so other modules can bind to it; release
     * sets it to null so clickSave becomes a no-op.
     */
    GifPreviewPlayer previewPlayer;
    /**
     * Set on the first release so that later calls from onPause and onDestroy do nothing.
     */
    private boolean released;
    ToGifImageDisplayModule displayModule;
    ToGifPlaybackModule playbackModule;
    ToGifExportQualityModule qualityModule;
    /**
     * Sized for the display, quality and on-demand playback modules.
     */
    final List<ToGifModule> modules = new ArrayList<>(3);

    private void setupModules() {
        displayModule = new ToGifImageDisplayModule(this);
        // loadMedia creates the player when it is absent, so it must run before the player is read
        // on the next lines.
        displayModule.loadMedia();
        modules.add(displayModule);
        previewPlayer = displayModule.player;

        qualityModule = new ToGifExportQualityModule(this);
        qualityModule.bindPlayer(previewPlayer);
        modules.add(qualityModule);
    }

    private void releaseModules() {
        for (ToGifModule module : modules) {
            module.onRelease();
        }
    }

    private void saveModules() {
        for (ToGifModule module : modules) {
            module.onSave();
        }
    }

    /**
     * Wraps the launch in tracker start and end marks; the two zero animations make the transition
     * instant.
     */
    public static void start(Activity activity, ImageEditMedia imageEditMedia, EditLog editLog) {
        ActivityLaunchTracker.markLaunchStart(ImageToGifActivity.class);
        Intent intent = new Intent(activity, ImageToGifActivity.class);
        intent.putExtra("editMedia", imageEditMedia);
        intent.putExtra("editLog", editLog);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
        ActivityLaunchTracker.markLaunchEnd(ImageToGifActivity.class);
    }

    /**
     * Always reports the save event, and also reports a second event when the media came through a
     * feature intent from the auxiliary tool.
     */
    private void trackSave() {
        EventReporter.report("savewith_gif", "4.8.0");
        if (editMedia.featureIntent != null && editMedia.featureIntent.fromAuxiliaryTool()) {
            EventReporter.report("gif_homepage_save", "4.8.0");
        }
    }

    /**
     * Asks the user to confirm leaving. Confirm calls exitEditor; cancel does nothing further.
     */
    private void showExitDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setSize(ScreenUtils.dpToPx(260.0F), ScreenUtils.dpToPx(190.0F));
        dialog.setTitleColor(Color.parseColor("#666666"));
        dialog.setTitle(getString(R.string.Quit));
        dialog.setContent(getString(R.string.edit_back_tip));
        dialog.setContentColor(Color.parseColor("#666666"));
        dialog.setPositiveText(getString(R.string.back_yes));
        dialog.setNegativeText(getString(R.string.back_no));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                exitEditor();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.showDialog();
    }

    private void init() {
        setupModules();
    }

    private void release() {
        if (released) {
            return;
        }
        released = true;
        // Only the shared reference is dropped here; the display module's onRelease actually frees
        // the player.
        previewPlayer = null;
        releaseModules();
    }

    /**
     * Same pattern as trackSave, for leaving the screen.
     */
    private void trackBack() {
        EventReporter.report("gif_back", "4.8.0");
        if (editMedia.featureIntent != null && editMedia.featureIntent.fromAuxiliaryTool()) {
            EventReporter.report("gif_homepage_back", "4.8.0");
        }
    }

    /**
     * Same pattern as trackSave, for entering the screen.
     */
    private void trackEnter() {
        EventReporter.report("gif_enter", "4.8.0");
        if (editMedia.featureIntent != null && editMedia.featureIntent.fromAuxiliaryTool()) {
            EventReporter.report("gif_homepage_enter", "4.8.0");
        }
    }

    /**
     * Called by the display module once the preview is loaded, so every module can finish setup
     * that needs a prepared player.
     */
    public void notifyModulesReady() {
        for (ToGifModule module : modules) {
            module.onReady();
        }
    }

    /**
     * Opens the album with a slide-out exit animation and closes this screen.
     */
    void backToAlbum() {
        AlbumActivity.launch(this);
        this.overridePendingTransition(0, R.anim.slide_right_out);
        finish();
    }

    @OnClick
    void clickBack() {
        // Ignores taps while the screen is already closing, and taps that come within 800 ms of
        // the last allowed click.
        if (isFinishing()) {
            return;
        }
        if (!ClickThrottle.isClickAllowed(800L)) {
            return;
        }
        showExitDialog();
    }

    @OnClick
    public void clickSave() {
        // Null before setup finishes or after release, so the save is ignored in those states.
        if (previewPlayer == null) {
            return;
        }
        if (PermissionHelper.isPermissionDenied(this)) {
            onPermissionDenied();
            return;
        }
        // Blocks further taps on the save button before the save flow starts.
        ClickThrottle.preventRepeatClick(this, ivSave);
        ToGifFlowHelper.save(this);
        // Modules act after the flow helper has started the save; the quality module reports its
        // export analytics here.
        saveModules();
        trackSave();
    }

    @Override
    public void onBackPressed() {
        clickBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        editLog = getIntent().getParcelableExtra("editLog");
        // A missing log is replaced with an empty one, so later code never sees null.
        editLog = editLog != null ? editLog : new EditLog();

        editMedia = getIntent().getParcelableExtra("editMedia");
        // Invalid media closes the screen before init, so no modules or player are created. The
        // later onPause and onDestroy then loop over an empty list.
        if (editMedia == null || !editMedia.valid()) {
            ToastUtils.show("Exception!");
            finish();
            return;
        }

        init();

        trackEnter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every module is paused, including a playback module added later.
        for (ToGifModule module : modules) {
            module.onPause();
        }

        // When finishing, the player and bindings are freed here, earlier than onDestroy would
        // free them.
        if (this.isFinishing()) {
            release();
        }
    }

    public void onPermissionDenied() {
        PermissionHelper.showPermissionDeniedTip(this);
    }

    public void onPermissionNeverAsk() {
        PermissionHelper.showPermissionDeniedTip(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the permission result to the save and exit flow.
        ToGifFlowHelper.onPermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected Object getLayoutId() {
        return R.layout.activity_image_to_gif;
    }

    /**
     * If other activities sit below this one in the task, finishing returns to them. As the task
     * root, the screen instead hands off to the flow helper, unless storage permission is denied.
     */
    public void exitEditor() {
        if (!this.isTaskRoot()) {
            this.finish();
        } else {
            if (PermissionHelper.isPermissionDenied(this)) {
                onPermissionDenied();
                return;
            }
            ToGifFlowHelper.exit(this);
            trackBack();
        }
    }

    void showPlaybackModule() {
        // Created lazily. Because the other modules were readied earlier, it calls onReady itself,
        // then joins the list so it receives pause, save and release.
        if (playbackModule == null) {
            playbackModule = new ToGifPlaybackModule(this);
            playbackModule.bindPlayer(previewPlayer);
            playbackModule.onReady();
            modules.add(playbackModule);
        }
        playbackModule.show();
    }
}
