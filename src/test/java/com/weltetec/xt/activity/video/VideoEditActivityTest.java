package com.weltetec.xt.activity.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.TestMediaStore;
import com.prilaren.utils.EncryptShaderUtil;
import com.tencent.mmkv.MMKV;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.AlbumActivity;
import com.weltetec.xt.activity.EditSaveActivity;
import com.weltetec.xt.activity.billing.XTBillingActivity;
import com.prilaren.album.bean.AlbumMedia;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.prilaren.gp_delivery.GPDeliveryManager;
import com.prilaren.album.bean.MediaType;
import com.weltetec.xt.adapter.FilterAdapter;
import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.LastEditBean;
import com.weltetec.xt.bean.SavedMedia;
import com.weltetec.xt.bean.VideoEditMedia;
import com.weltetec.xt.detect.facelandmark.FaceEnum;
import com.weltetec.xt.manager.LastEditManager;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.video.BeautyEditInfo;
import com.weltetec.xt.model.video.BodyAllEditInfo;
import com.weltetec.xt.model.video.EditSegment;
import com.weltetec.xt.model.video.FilterEditInfo;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.beauty.body.ui.BeautyPanel;
import app.beauty.body.ui.FaceReshapePanel;
import app.beauty.body.ui.SplitTonePanel;
import app.config.DevicePerformance;
import app.config.FilterResources;
import app.beauty.menu.EditSessionStore;
import app.encode.EncoderConfig;
import app.permission.MediaPermissions;
import app.project.ProjectStorage;
import app.render.pipeline.VideoExportDrawer;
import com.weltetec.xt.bean.MenuBean;
import app.ui.adapter.SelectableAdapter;
import app.util.AppContextHolder;
import app.util.ClickThrottle;
import app.util.DeviceInfo;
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

        // a device with 6 GB, on which the album offers the video editor (FeatureGate.isVersionAboveThree)
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 6_000_000_000L;
        shadowOf((ActivityManager) AppContextHolder.context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        DeviceInfo.cachedRamGb = 0;
        DevicePerformance.deviceTier = Integer.MIN_VALUE;
        DevicePerformance.memoryGb = 0;
        // the body pack (Play asset delivery) is installed, so the album goes on to the editor
        // (Play's manager is one per process: its folder is that of the first test's app)
        Field packsDir = AssetPackManager.class.getDeclaredField("packsDir");
        packsDir.setAccessible(true);
        File packs = (File) packsDir.get(AssetPackManagerFactory.getInstance(AppContextHolder.context));
        new File(packs, GPDeliveryManager.INS.getBodyPackName() + "/assets").mkdirs();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));

        open(pickFromAlbum(clip("clip.mp4", DURATION_US, true), DURATION_US / 1000));
        assertEquals(VideoEditActivity.class.getName(), controller.getIntent().getComponent().getClassName());
    }

    /** A 1280x720 clip of this length: its metadata, and its track if it decodes, as the platform reads them. */
    private static File clip(String name, long durationUs, boolean decodable) throws Exception {
        File clip = new File(AppContextHolder.context.getCacheDir(), name);
        Files.write(clip.toPath(), new byte[64]);
        DataSource source = DataSource.toDataSource(clip.getPath());
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        if (decodable) {
            ShadowMediaExtractor.addTrack(source, format, new byte[4096]);
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "8000000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationUs / 1000));
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(128, 72, Bitmap.Config.ARGB_8888));
        return clip;
    }

    /** Home's gallery opens the album; the user picks the clip; returns the album. */
    private static AlbumActivity pickFromAlbum(File clip, long durationMs) {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        EditIntent editIntent = new EditIntent(0);
        editIntent.fromType = 1;
        AlbumActivity.openAlbum(home, MediaType.ALL, null, null, editIntent);
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        String format = clip.getName().substring(clip.getName().lastIndexOf('.') + 1);
        album.onSingleSelectFinish(new AlbumMedia(clip.getPath(), clip.getPath(), durationMs, "video/" + format, 1280, 720, 0, format));
        return album;
    }

    private static String textOf(Toast toast) {
        return ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    private void open(AlbumActivity album) {
        Intent intent = null;
        for (int i = 0; i < 300 && intent == null; i++) {
            idle(30);
            intent = shadowOf(album).getNextStartedActivity();
        }
        assertNotNull(intent);
        open(intent);
    }

    /** The editor opens on the intent its caller built; the preview's surface arrives. */
    private void open(Intent intent) {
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
    public void theAlbumRefusesAVideoLongerThanTheEditorTakes() throws Exception {
        // five minutes on this device (DevicePerformance below tier three), with a 100 ms margin
        AlbumActivity album = pickFromAlbum(clip("long.mp4", 300_100_000L, true), 300_100L);
        idle(200);
        assertNull(shadowOf(album).getNextStartedActivity());
        assertEquals(String.format(album.getString(R.string.duration_beyond_format), "5"),
                album.editPresenter.toast.view.getText().toString());
    }

    @Test
    public void theEditorClosesOnAVideoItCannotDecode() throws Exception {
        // a container the album reads but no decoder opens
        AlbumActivity album = pickFromAlbum(clip("clip.mkv", DURATION_US, false), DURATION_US / 1000);
        Intent intent = null;
        for (int i = 0; i < 300 && intent == null; i++) {
            idle(30);
            intent = shadowOf(album).getNextStartedActivity();
        }
        grantMediaPermissions();
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        waitFor(editor::isFinishing);
        assertEquals(editor.getString(R.string.video_format_unsupported), textOf(ShadowToast.getLatestToast()));
        // back to the album it came from
        assertEquals(AlbumActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEditorClosesWhenTheDecoderWillNotStartOnTheVideo() throws Exception {
        // an mp4 whose track this device's decoder refuses to configure
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalStateException("unsupported stream");
            }
        }));
        AlbumActivity album = pickFromAlbum(clip("refused.mp4", DURATION_US, true), DURATION_US / 1000);
        Intent intent = null;
        for (int i = 0; i < 300 && intent == null; i++) {
            idle(30);
            intent = shadowOf(album).getNextStartedActivity();
        }
        grantMediaPermissions();
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        waitFor(editor::isFinishing);
        assertEquals(editor.getString(R.string.decoder_err_tip), textOf(ShadowToast.getLatestToast()));
    }

    @Test
    public void opensOnTheVideoAndPlaysPausesAndSeeks() {
        assertEquals(DURATION_US, activity.editEngine.getDuration());
        assertEquals(new Size(1280, 720), activity.editEngine.getVideoSize());
        assertEquals(20, activity.panels.size());
        // the preview takes the room between the top bar and the timeline, above the menus
        assertTrue(activity.surfaceView.getHeight() > 0);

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
    public void faceBodyAndEffectToolsOpenTheirPanels() {
        BeautyPanel beauty = openBeautyPanel();
        assertTrue(beauty.isPanelShowing());
        assertEquals(beauty, activity.currentFeature);
        assertEquals(View.VISIBLE, visibleBar(beauty).getVisibility());
        tap(activity.cancelButton);
        assertFalse(beauty.isPanelShowing());

        // an effect opens from the main menu, with its face tip, once the sampling of persons
        // that starts with the editor has decided (no decoder samples here: its 5 s timeout)
        tapMenu(activity.mainMenuList, 17);
        waitFor(() -> activity.effectPanel.isPanelShowing());
        assertEquals(activity.effectPanel, activity.currentFeature);
        tap(activity.cancelButton);

        tapMenu(activity.mainMenuList, 1);
        tapMenu(activity.subMenuList, 39);
        assertTrue(activity.freeStretchPanel.isPanelShowing());
        assertEquals(activity.freeStretchPanel, activity.currentFeature);
    }

    @Test
    public void faceRetouchOpensOnItsFaceTabWithTheFaceTools() {
        tapMenu(activity.mainMenuList, 2);
        tapMenu(activity.subMenuList, 24);
        FaceReshapePanel panel = activity.faceReshapePanel;
        assertTrue(panel.isPanelShowing());
        // the Face tab is picked and its tools are listed, as a tap on the tab lists them
        assertEquals(FaceEnum.RESHAPE_TYPE_FACE.ordinal(), panel.selectedMenu.id);
        assertEquals(panel.selectedMenu.subMenuBeans.size(), panel.subMenuRecycler.getAdapter().getItemCount());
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
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        VideoEditActivity.launch(home, (VideoEditMedia) project.editMedia, null);
        open(shadowOf(home).getNextStartedActivity());
        waitFor(() -> !activity.editEngine.restoringProject && !beautySegments().isEmpty());
        assertEquals(smooth, beautySegments().get(0).editInfo.smoothIntensity, 0f);
        assertTrue(activity.stepStacker.hasCurrent());
    }

    @Test
    public void aSliderDragLocksTheMenusAndUndoUntilItsRelease() {
        tapMenu(activity.mainMenuList, 64);
        tapMenu(activity.subMenuList, 69);
        SplitTonePanel panel = activity.splitTonePanel;
        assertTrue(panel.isPanelShowing());

        panel.seekBarListener.onStartTrackingTouch(panel.binding.splitToneSeekBar, 0.5f);
        assertFalse(activity.undoButton.isClickable());
        assertFalse(activity.contrastButton.isEnabled());
        panel.seekBarListener.onStopTrackingTouch(panel.binding.splitToneSeekBar, 0.75f);
        assertTrue(activity.undoButton.isClickable());
        assertTrue(activity.redoButton.isClickable());
        assertTrue(activity.contrastButton.isEnabled());
        assertTrue(activity.sideMenuContainer.isEnabled());
    }

    @Test
    public void aSplitToneKeepsShowingAfterItsPanelCloses() {
        tapMenu(activity.mainMenuList, 64);
        tapMenu(activity.subMenuList, 69);
        SplitTonePanel panel = activity.splitTonePanel;
        tap(panel.binding.splitToneList.findViewHolderForAdapterPosition(0).itemView);
        assertTrue(SegmentPool.getInstance().getSplitToneSegmentList().get(0).editInfo.isAdjust());
        tap(activity.confirmButton);
        assertFalse(panel.isPanelShowing());

        // the GL thread runs its tasks in order: once this one has run, the panel's have too
        boolean[] ran = new boolean[1];
        activity.editEngine.postToThread(() -> ran[0] = true);
        waitFor(() -> ran[0]);
        assertTrue(activity.editEngine.getSplitToneRenderer().enabled);
    }

    @Test
    public void undoingABodyStepRestoresTheNeck() {
        // two body steps on one segment, the second with a thicker neck, restored as a project is
        waitFor(() -> activity.bodyBeautyPanel.editHost != null);
        EditSegment<BodyAllEditInfo> before = new EditSegment<>();
        before.endTime = DURATION_US;
        before.editInfo = new BodyAllEditInfo();
        EditSegment<BodyAllEditInfo> after = before.instanceCopy(true);
        after.editInfo.necksEditInfo.intensity[0] = 0.5f;
        activity.pushStep(new SegmentStep<>(49, List.of(before), 0));
        activity.pushStep(new SegmentStep<>(49, List.of(after), 0));
        activity.bodyBeautyPanel.applyCurrentStep();
        assertEquals(0.5f, SegmentPool.getInstance().findBodyAllSegment(before.id).editInfo.necksEditInfo.intensity[0], 0f);

        tap(activity.undoButton);
        assertEquals(0f, SegmentPool.getInstance().findBodyAllSegment(before.id).editInfo.necksEditInfo.intensity[0], 0f);
    }

    @Test
    public void curveAndHslKeepTheSegmentTheyOpenWith() {
        // each opens on a playhead no segment covers, adds one there and confirm keeps it
        int[][] tools = {{70, FuncType.CURVE_TONE}, {67, FuncType.HSL}};
        for (int[] tool : tools) {
            tapMenu(activity.mainMenuList, 64);
            tapMenu(activity.subMenuList, tool[0]);
            assertTrue(activity.currentFeature.isPanelShowing());
            tap(activity.confirmButton);
            assertNull(activity.currentFeature);
            SegmentStep<?> step = (SegmentStep<?>) activity.peekStep(tool[1]);
            assertNotNull("tool " + tool[0], step);
            assertEquals(1, step.segments.size());
        }
    }

    @Test
    public void aFilterPickedFromTheLastEditTabTakesItsSavedStrength() throws Exception {
        // Warm was last kept at 30 %, and its LUT is on the device
        LastEditBean saved = new LastEditBean();
        saved.setName("n1.png");
        saved.setParams(new float[] {0.3f});
        LastEditManager.saveByType(LastEditManager.RES_TYPE.FILTER, saved);
        File lut = new File(FilterResources.materialsDir, "n1.png");
        lut.getParentFile().mkdirs();
        Files.write(lut.toPath(), new byte[16]);
        try {
            tapMenu(activity.mainMenuList, 5);
            RecyclerView tabs = activity.videoFilterPanel.getPanelView().findViewById(R.id.rv_filter_tab);
            waitFor(() -> tabs.getAdapter().getItemCount() > 0);
            tap(tabs.findViewHolderForAdapterPosition(0).itemView);
            RecyclerView list = activity.videoFilterPanel.getPanelView().findViewById(R.id.rv_filter);
            FilterAdapter filters = (FilterAdapter) list.getAdapter();
            FilterBean warm = filters.beans.stream().filter(b -> b != null && "n1.png".equals(b.lutName)).findFirst().get();
            idle(100);
            tap(list.findViewHolderForAdapterPosition(filters.indexOfBean(warm)).itemView);
            waitFor(() -> !SegmentPool.getInstance().getFilterSegmentList().isEmpty());
            FilterEditInfo info = SegmentPool.getInstance().getFilterSegmentList().get(0).editInfo;
            assertEquals("n1.png", info.getFilterBean().lutName);
            // what renders is what the bar shows
            assertEquals(0.3f, info.getIntensity(), 0.01f);
            assertEquals(30, info.getFilterBean().intensityPro);

            // a strength changed since stays when the panel opens again on that tab
            drag(activity.findViewById(R.id.sb_bottom_unidirectional_tone));
            float dragged = SegmentPool.getInstance().getFilterSegmentList().get(0).editInfo.getIntensity();
            tap(activity.confirmButton);
            tap(activity.confirmButton);
            tapMenu(activity.mainMenuList, 5);
            assertEquals(dragged, SegmentPool.getInstance().getFilterSegmentList().get(0).editInfo.getIntensity(), 0f);
        } finally {
            lut.delete();
            MMKV.mmkvWithID("last_edit").removeValueForKey(LastEditManager.RES_TYPE.FILTER.name());
        }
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

        // the export settings: this 6 GB device exports up to 1080P; the 1280x720 clip starts at 720P
        tap(activity.topBar);
        ResolutionBar resolutions = activity.exportView.findViewById(R.id.bar_resolution);
        assertArrayEquals(new String[] {"480P", "720P", "1080P"}, resolutions.resolutions);
        assertEquals("720P", activity.titleText.getText().toString());
        assertEquals(new Size(1280, 720), activity.getExportSize());
        // the size estimate from the clip's 8 Mbit/s for 2 s; at 480P, (852/1280)² of it
        TextView size = activity.exportView.findViewById(R.id.tv_file_size);
        waitFor(() -> size.getText().length() > 0);
        assertEquals("Estimated size: 2.0 MB", size.getText().toString());
        touch(resolutions, MotionEvent.ACTION_DOWN, resolutions.margin + 2, resolutions.centerY);
        touch(resolutions, MotionEvent.ACTION_UP, resolutions.margin + 2, resolutions.centerY);
        idle(800);
        assertEquals("480P", activity.titleText.getText().toString());
        assertEquals(new Size(852, 479), activity.getExportSize());
        assertEquals("Estimated size: 886 KB", size.getText().toString());

        tap(activity.exportView.findViewById(R.id.iv_save));
        waitFor(() -> activity.exportHelper.exporter != null && activity.exportHelper.exporter.encoderSurface != null);
        VideoExportDrawer exporter = activity.exportHelper.exporter;
        // encoders take even sizes
        assertEquals(852, exporter.getEncodeWidth());
        assertEquals(478, exporter.getEncodeHeight());
        EncoderConfig output = exporter.mediaSource;
        assertTrue(output.outputPath.endsWith(".mp4"));

        // the frames GL would draw into the file (it draws nothing here); the export runs to the
        // clip's end by itself, each of its four frames waiting out the decoder's 3 s limit as no
        // frame-available comes from GL, and the presenter hears of the finished file
        Files.write(new File(output.outputPath).toPath(), new byte[2048]);
        Intent next = null;
        for (long end = System.currentTimeMillis() + 30_000; next == null && System.currentTimeMillis() < end; ) {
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
