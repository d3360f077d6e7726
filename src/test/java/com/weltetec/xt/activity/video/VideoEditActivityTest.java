package com.weltetec.xt.activity.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.TestMediaStore;
import com.prilaren.utils.EncryptShaderUtil;
import com.tencent.mmkv.MMKV;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.EditSaveActivity;
import com.weltetec.xt.activity.billing.XTBillingActivity;
import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.bean.SavedMedia;
import com.weltetec.xt.bean.VideoEditMedia;
import com.weltetec.xt.model.video.BeautyEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.SegmentPool;
import com.weltetec.xt.model.video.SegmentStep;
import com.weltetec.xt.project.bean.ProjectSnapshot;
import com.weltetec.xt.view.export.ResolutionBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.beauty.body.ui.BeautyPanel;
import app.beauty.menu.EditSessionStore;
import app.encode.EncoderConfig;
import app.permission.MediaPermissions;
import app.project.ProjectStorage;
import app.render.pipeline.VideoExportDrawer;
import com.weltetec.xt.bean.MenuBean;
import app.ui.adapter.SelectableAdapter;
import app.util.AppContextHolder;
import app.util.ClickThrottle;
import app.videoedit.VideoEditPermissionHelper;

/**
 * The video editor on a short clip made for it: Robolectric's media shadows stand for the clip's
 * track and the platform decoder, the editor's engine decodes it on its own threads and GL draws
 * nothing; what the editor computes itself (segments, steps, timeline, export settings) is real.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {
    private static final long DURATION_US = 2_000_000L;

    private ActivityController<VideoEditActivity> controller;
    private VideoEditActivity activity;

    @Before
    public void setUp() throws Exception {
        // the start-up steps the editor rests on (App.initMmkv, AppInitializer)
        AppContextHolder.context = ApplicationProvider.getApplicationContext();
        App.appContext = AppContextHolder.context;
        MMKV.initialize(AppContextHolder.context);
        EncryptShaderUtil.instance.init(AppContextHolder.context);

        File clip = new File(AppContextHolder.context.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[64]);
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        format.setLong(MediaFormat.KEY_DURATION, DURATION_US);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), format, new byte[4096]);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));

        VideoEditMedia media = new VideoEditMedia(clip.getPath(), clip.getPath());
        media.width = 1280;
        media.height = 720;
        media.duration = DURATION_US / 1000;
        open(media);
    }

    /** The album opens the editor on the clip; the preview's surface arrives. */
    private void open(VideoEditMedia media) {
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        VideoEditActivity.launch(album, media, null);
        Intent intent = shadowOf(album).getNextStartedActivity();
        controller = Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
        activity = controller.get();
        // the preview's surface arrives, as the system hands it to the SurfaceView
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, 720, 1280);
        }
        waitFor(() -> activity.isEditLoaded());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        SegmentPool.getInstance().clear();
    }

    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(30);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A tap, a moment after the last one (the editor's shared click throttle). */
    private static void tap(View view) {
        ClickThrottle.lastCheckedTime = 0;
        ClickThrottle.lastThrottledTime = 0;
        view.performClick();
        idle(200);
    }

    /** Taps the menu item of this id in a menu list, as a user does. */
    private void tapMenu(RecyclerView list, int menuId) {
        List<?> items = ((SelectableAdapter<?>) list.getAdapter()).getItems();
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            if (((MenuBean) items.get(i)).id == menuId) {
                position = i;
            }
        }
        assertTrue("menu " + menuId + " listed", position >= 0);
        list.scrollToPosition(position);
        idle(100);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        tap(holder.itemView);
    }

    /** Drags a slider from its middle to three quarters of its track, as a finger does. */
    private static void drag(View seekBar) {
        float y = seekBar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, seekBar.getWidth() * 0.75f, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, seekBar.getWidth() * 0.75f, y, 0));
        idle(100);
    }

    private static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private BeautyPanel openBeautyPanel() {
        tapMenu(activity.mainMenuList, 2);
        tapMenu(activity.subMenuList, 7);
        return activity.beautyPanel;
    }

    private static View visibleBar(BeautyPanel panel) {
        return panel.primarySeekBar.getVisibility() == View.VISIBLE ? panel.primarySeekBar : panel.secondarySeekBar;
    }

    private static List<EditSegment<BeautyEditInfo>> beautySegments() {
        return SegmentPool.getInstance().getBeautySegmentList();
    }

    private void grantMediaPermissions() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        shadowOf(activity.getApplication()).grantPermissions(VideoEditPermissionHelper.MEDIA_PERMISSIONS);
        shadowOf(activity.getApplication()).grantPermissions(VideoEditPermissionHelper.STORAGE_PERMISSIONS);
        shadowOf(activity.getApplication()).grantPermissions(MediaPermissions.requiredPermissions);
    }

    @Test
    public void opensOnTheVideoAndPlaysPausesAndSeeks() {
        assertEquals(DURATION_US, activity.editEngine.getDuration());
        assertEquals(new Size(1280, 720), activity.editEngine.getVideoSize());
        assertEquals(20, activity.panels.size());

        tap(activity.playButton);
        waitFor(() -> activity.editEngine.isPlaying());
        tap(activity.playButton);
        waitFor(() -> !activity.editEngine.isPlaying());

        // dragging the play pole to the middle of the timeline seeks there
        tap(activity.playButton);
        waitFor(() -> activity.editEngine.isPlaying());
        View bar = activity.thumbnailBar;
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        touch(bar, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(bar, MotionEvent.ACTION_MOVE, at[0] + bar.getWidth() / 2f, at[1]);
        touch(bar, MotionEvent.ACTION_UP, at[0] + bar.getWidth() / 2f, at[1]);
        assertEquals(DURATION_US / 2, activity.getProgressController().getCurrentTimeUs());
        waitFor(() -> !activity.editEngine.isPlaying() && !activity.editEngine.isSeeking());
    }

    @Test
    public void aFaceAndABodyToolOpenTheirPanels() {
        BeautyPanel beauty = openBeautyPanel();
        assertTrue(beauty.isPanelShowing());
        assertEquals(beauty, activity.currentFeature);
        assertEquals(View.VISIBLE, visibleBar(beauty).getVisibility());

        tap(activity.cancelButton);
        assertFalse(beauty.isPanelShowing());
        tapMenu(activity.mainMenuList, 1);
        tapMenu(activity.subMenuList, 39);
        assertTrue(activity.freeStretchPanel.isPanelShowing());
        assertEquals(activity.freeStretchPanel, activity.currentFeature);
    }

    @Test
    public void aSliderChangeIsAnEditSegmentWithUndoAndRedoAndTheProjectAutosaves() throws Exception {
        BeautyPanel panel = openBeautyPanel();
        assertEquals(400, panel.selectedMenu.id);
        drag(visibleBar(panel));

        // the slider made one segment over the whole clip for the selected face
        assertEquals(1, beautySegments().size());
        EditSegment<BeautyEditInfo> segment = beautySegments().get(0);
        assertEquals(0, segment.startTime);
        assertEquals(DURATION_US, segment.endTime);
        float smooth = segment.editInfo.smoothIntensity;
        assertTrue(smooth > 0.5f && smooth <= 1f);
        assertTrue(activity.undoButton.isEnabled());
        assertFalse(activity.redoButton.isEnabled());

        tap(activity.undoButton);
        assertEquals(0f, beautySegments().get(0).editInfo.smoothIntensity, 0f);
        assertTrue(activity.redoButton.isEnabled());
        tap(activity.redoButton);
        assertEquals(smooth, beautySegments().get(0).editInfo.smoothIntensity, 0f);

        // the first confirm shows where edits are kept, the second closes the panel
        tap(activity.confirmButton);
        tap(activity.confirmButton);
        assertNull(activity.currentFeature);
        SegmentStep<?> step = (SegmentStep<?>) activity.stepStacker.peekCurrent();
        assertEquals(smooth, ((BeautyEditInfo) step.segments.get(0).editInfo).smoothIntensity, 0f);

        // the project is written as soon as the step is taken
        assertTrue(EditSessionStore.hasProjectEditing());
        waitFor(() -> savedSteps() == 1);
        ProjectSnapshot project = ProjectStorage.loadProjectSnapshot();
        assertTrue(project.editMedia instanceof VideoEditMedia);
        SegmentStep<?> saved = (SegmentStep<?>) project.stepStacker.stepList.get(0);
        assertEquals(smooth, ((BeautyEditInfo) saved.segments.get(0).editInfo).smoothIntensity, 0f);

        // undo and redo on the editor's own history
        tap(activity.undoButton);
        assertTrue(beautySegments().isEmpty());
        tap(activity.redoButton);
        assertEquals(smooth, beautySegments().get(0).editInfo.smoothIntensity, 0f);

        // the project, accepted on home, reopens in a new editor with its segment
        controller.pause().stop().destroy();
        assertTrue(beautySegments().isEmpty());
        EditSessionStore.setPendingProject(project);
        project.editMedia.flags |= BaseEditMedia.FROM_LAST_EDIT;
        open((VideoEditMedia) project.editMedia);
        waitFor(() -> !activity.editEngine.restoringProject && !beautySegments().isEmpty());
        assertEquals(smooth, beautySegments().get(0).editInfo.smoothIntensity, 0f);
        assertTrue(activity.stepStacker.hasCurrent());
    }

    private static int savedSteps() {
        ProjectSnapshot project = ProjectStorage.loadProjectSnapshot();
        return project == null ? -1 : project.stepStacker.stepList.size();
    }

    @Test
    public void holdingCompareShowsTheOriginalFrame() {
        View compare = activity.contrastButton;
        touch(compare, MotionEvent.ACTION_DOWN, 5, 5);
        waitFor(() -> activity.editEngine.dualPass);
        assertTrue(compare.isPressed());
        touch(compare, MotionEvent.ACTION_UP, 5, 5);
        waitFor(() -> !activity.editEngine.dualPass);
        assertFalse(compare.isPressed());
    }

    @Test
    public void aProToolPromptsAnUnpaidUserToBuyInsteadOfExporting() {
        grantMediaPermissions();
        BeautyPanel panel = openBeautyPanel();
        tapMenu(panel.menuRecycler, 401);
        drag(visibleBar(panel));
        assertTrue(panel.isProUsed());

        tap(activity.saveButton);
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(XTBillingActivity.class.getName(), prompt.getComponent().getClassName());
        assertNull(activity.exportHelper);
    }

    @Test
    public void saveWaitsForTheMediaPermissionAndStartsOnItsGrant() {
        tap(activity.saveButton);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MediaPermissions.needsMediaPermissions() ? 16 : 15, request.requestCode);
        assertNull(activity.exportHelper);

        grantMediaPermissions();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
        assertNotNull(activity.exportHelper);
        assertTrue(activity.exportHelper.decoderReady);
    }

    @Test
    public void exportEncodesAtTheChosenResolutionAndOpensTheSaveScreen() throws Exception {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        grantMediaPermissions();
        TestMediaStore.install();

        // the export settings: the 1280x720 clip offers 480P and 720P, 720P first
        tap(activity.topBar);
        ResolutionBar resolutions = activity.exportView.findViewById(R.id.bar_resolution);
        assertArrayEquals(new String[] {"480P", "720P"}, resolutions.resolutions);
        assertEquals("720P", activity.titleText.getText().toString());
        assertEquals(new Size(1280, 720), activity.getExportSize());
        touch(resolutions, MotionEvent.ACTION_DOWN, resolutions.margin + 2, resolutions.centerY);
        touch(resolutions, MotionEvent.ACTION_UP, resolutions.margin + 2, resolutions.centerY);
        idle(800);
        assertEquals("480P", activity.titleText.getText().toString());
        assertEquals(new Size(852, 479), activity.getExportSize());

        tap(activity.exportView.findViewById(R.id.iv_save));
        waitFor(() -> activity.exportHelper.exporter != null && activity.exportHelper.exporter.encoderSurface != null);
        VideoExportDrawer exporter = activity.exportHelper.exporter;
        // encoders take even sizes
        assertEquals(852, exporter.getEncodeWidth());
        assertEquals(478, exporter.getEncodeHeight());
        EncoderConfig output = exporter.mediaSource;
        assertTrue(output.outputPath.endsWith(".mp4"));

        // the platform encoder and muxer finish the file (GL and the codecs draw nothing here)
        Files.write(new File(output.outputPath).toPath(), new byte[2048]);
        output.videoEncoder.notifyFrameDone(output.outputPath);
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            idle(30);
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(EditSaveActivity.class.getName(), next.getComponent().getClassName());
        SavedMedia saved = next.getParcelableExtra("savedMedia");
        assertTrue(saved.isVideo);
        assertEquals(output.outputPath, saved.getFirstMedia());
        assertEquals(852, saved.width);
        assertEquals(478, saved.height);
        assertEquals(DURATION_US, saved.duration);
        assertNotNull(next.getStringExtra("savedPath"));
    }
}
