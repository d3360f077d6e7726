package com.weltetec.xt.activity.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.airbnb.lottie.LottieTask;
import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.bean.AlbumMedia;
import com.prilaren.gp_delivery.GPDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;
import com.weltetec.xt.activity.AlbumActivity;
import com.weltetec.xt.activity.EditSaveActivity;
import com.weltetec.xt.activity.TutorialActivity;
import com.weltetec.xt.activity.XtMainActivity;
import com.weltetec.xt.activity.billing.XTBillingActivity;
import com.weltetec.xt.activity.cache.DownloadManageActivity;
import com.weltetec.xt.adapter.EffectAdapter;
import com.weltetec.xt.adapter.FilterAdapter;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.FilterBean;
import com.weltetec.xt.bean.ImageEditMedia;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.bean.cosmetic.MakeupBean;
import com.weltetec.xt.bean.cosmetic.MakeupEffectBean;
import com.weltetec.xt.detect.DetectData;
import com.weltetec.xt.effect.bean.EffectBean;
import com.weltetec.xt.effect.bean.EffectFlavor;
import com.weltetec.xt.effect.bean.EffectLut;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.RoundCosmeticInfo;
import com.weltetec.xt.model.image.RoundBeautyInfo;
import com.weltetec.xt.model.image.RoundPool;
import com.weltetec.xt.model.image.RoundRemoveInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.util.download.DownloadState;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.weltetec.xt.view.IdentifyControlView;
import com.weltetec.xt.view.manual.crop.CropScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import app.beauty.menu.EditOverlay;
import app.config.EffectConfigUtils;
import app.core.AppHelper;
import app.edit.panel.EditBase;
import app.beauty.effect.BlurPipeline;
import app.filter.effect.ExposureIntensityFilter;
import app.filter.face.FaceEffectRenderer;
import app.filter.face.TeethWhitenFilter;
import app.gl.model.GlTexture;
import app.gl.model.TextureManager;
import app.filter.round.MakeupRenderer;
import app.filter.round.RoundSkinFilter;
import app.gl.face.LutTextureManager;
import app.image.edit.panel.CropPanel;
import app.pose.EyeKeypoints;
import app.pose.FaceData;
import app.pose.FaceResult;
import app.beauty.menu.EditOverlay;
import app.util.ClickThrottle;
import app.util.DeviceInfo;
import image.filter.GpuFilter;
import localserver.LocalFileServer;

@RunWith(RobolectricTestRunner.class)
public class ImageEditActivityTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    /** Runs the main looper in step with the clock, so the GL and worker threads keep pace. */
    private static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private Intent nextStarted(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            runFor(10);
        }
        return null;
    }

    @Before
    public void grantMediaAndStorage() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        ClickThrottle.lastCheckedTime = 0;
        ClickThrottle.lastThrottledTime = 0;
    }

    /** The RAM read is kept for the process: the next tests get the plain Robolectric device again. */
    @After
    public void plainDevice() {
        DeviceInfo.cachedRamGb = 0;
        if (server != null) {
            server.stop();
            System.clearProperty(AppHelper.SERVER_URL_PROPERTY);
        }
    }

    /** The app's server (materials, resource packs) on this machine, as the local stand-in serves it. */
    private LocalFileServer server;

    private void startServer() throws Exception {
        server = new LocalFileServer(new File("stubs/server"), 0).start();
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, server.baseUrl());
    }

    /** The album (opened with albumIntent) hands the editor a photo as a user picks it. */
    private Intent editorIntentFromAlbum(Intent albumIntent) throws Exception {
        File photo = new File(app.getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 150, 120));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, albumIntent).setup().get();
        album.onSingleSelectFinish(new AlbumMedia(photo.getPath(), photo.getPath(), 0, "image/jpeg", 300, 400, 0, "jpg"));
        Intent editor = nextStarted(3000);
        assertNotNull(editor);
        assertEquals(ImageEditActivity.class.getName(), editor.getComponent().getClassName());
        return editor;
    }

    /** Home's gallery button opens the album for an edit from home. */
    private Intent editorIntentFromAlbum() throws Exception {
        Intent albumIntent = new Intent(app, AlbumActivity.class);
        EditIntent editIntent = new EditIntent();
        editIntent.fromType = 1;
        albumIntent.putExtra("editIntent", editIntent);
        return editorIntentFromAlbum(albumIntent);
    }

    /** Opens the editor and gives it its surface, as the window does. */
    private ImageEditActivity openEditor(Intent intent) throws Exception {
        ImageEditActivity editor = Robolectric.buildActivity(ImageEditActivity.class, intent).setup().get();
        SurfaceHolder holder = editor.renderSurface.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(editor.renderSurface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, editor.renderSurface.getWidth(), editor.renderSurface.getHeight());
        }
        for (int t = 0; t < 3000 && !editor.imageEditor.isReady(); t += 10) {
            runFor(10);
        }
        runFor(200);
        return editor;
    }

    private ImageEditActivity openEditor() throws Exception {
        return openEditor(editorIntentFromAlbum());
    }

    /** Picks a tool as a tap on its main menu tab (and sub menu entry) does. */
    private static void pick(ImageEditActivity editor, int mainIndex, int subIndex) throws InterruptedException {
        editor.mainMenuAdapter.selectPosition(mainIndex, true);
        if (subIndex >= 0) {
            editor.subMenuAdapter.callSelectPosition(subIndex);
        }
        runFor(200);
    }

    /** Drags a slider from its middle to near its start, as a finger does. */
    private static void drag(AdjustBubbleSeekBar bar) throws InterruptedException {
        bar.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 600, 120);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 60, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 150, 60, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 60, 60, 0));
        runFor(100);
    }

    private static int indexOf(ImageEditActivity editor, int menuId) {
        for (int i = 0; i < editor.mainMenuBeans.size(); i++) {
            if (editor.mainMenuBeans.get(i).id == menuId) {
                return i;
            }
        }
        throw new AssertionError("no main menu " + menuId);
    }

    @Test
    public void opensThePhotoTheAlbumHandsIt() throws Exception {
        ImageEditActivity editor = openEditor();
        assertFalse(editor.isFinishing());
        assertTrue(editor.imageEditor.isReady());
        ImageEditMedia media = editor.editMedia;
        assertEquals(media.width, editor.imageEditor.getImageSize().getWidth());
        assertEquals(media.height, editor.imageEditor.getImageSize().getHeight());
        assertEquals(View.VISIBLE, editor.mainMenusContainer.getVisibility());
        assertNull(editor.loadingDialog);
        assertFalse(editor.stepStacker.hasCurrent());
    }

    // Every tool of the main and sub menus opens its own panel over the photo, and cancel closes it, keeping nothing.
    @Test
    public void eachToolOpensItsPanel() throws Exception {
        ImageEditActivity editor = openEditor();
        int opened = 0;
        for (int i = 0; i < editor.mainMenuBeans.size(); i++) {
            MenuBean main = editor.mainMenuBeans.get(i);
            int subs = main.subMenuBeans == null ? 0 : main.subMenuBeans.size();
            for (int j = 0; j < Math.max(subs, 1); j++) {
                MenuBean tool = subs > 0 ? main.subMenuBeans.get(j) : main;
                pick(editor, i, subs > 0 ? j : -1);
                EditBase panel = editor.currentPanel;
                assertSame(tool.name, editor.findPanel(tool.id), panel);
                assertTrue(tool.name, panel.isViewVisible());
                assertEquals(View.GONE, editor.mainMenusContainer.getVisibility());
                ClickThrottle.lastThrottledTime = 0;
                editor.cancelButton.performClick();
                runFor(100);
                assertNull(tool.name, editor.currentPanel);
                assertFalse(tool.name, panel.isViewVisible());
                // The older sticker and tattoo panels commit their round whenever they close.
                if (panel.getClass().getName().startsWith("app.")) {
                    assertFalse(tool.name, editor.stepStacker.hasCurrent());
                }
                opened++;
            }
        }
        assertTrue(opened >= 30);
    }

    // The adjust and HSL panels open under the photo: the photo keeps at least a third of the screen.
    @Test
    public void theAdjustPanelsLeaveThePhotoInView() throws Exception {
        ImageEditActivity editor = openEditor();
        int edit = indexOf(editor, 64);
        for (int tool : new int[]{6, 67}) {
            pick(editor, edit, editor.mainMenuBeans.get(edit).subMenuBeans.indexOf(editor.findMenuPair(tool).second));
            assertTrue(editor.renderSurface.getHeight() * 3 > editor.getWindow().getDecorView().getHeight());
            ClickThrottle.lastThrottledTime = 0;
            editor.cancelButton.performClick();
            runFor(100);
        }
    }

    // One-key tone plays the finish animation over the photo and gives the screen back when it ends;
    // a later overlay's start callback runs though the animation is already loaded.
    @Test
    public void oneKeyTonePlaysItsAnimationAndGivesTheScreenBack() throws Exception {
        ImageEditActivity editor = openEditor();
        int edit = indexOf(editor, 64);
        pick(editor, edit, editor.mainMenuBeans.get(edit).subMenuBeans.indexOf(editor.findMenuPair(6).second));
        assertSame(editor.tonePanel, editor.currentPanel);
        ClickThrottle.lastCheckedTime = 0;
        editor.tonePanel.oneKeyLayout.performClick();
        runFor(1500);
        assertNotNull(EditOverlay.overlayView.getComposition());
        assertFalse(editor.rootLayout.intercept);

        // loaded and handed over at once, as a device may do
        Executor background = LottieTask.EXECUTOR;
        LottieTask.EXECUTOR = Runnable::run;
        try {
            boolean[] started = {false};
            EditOverlay.showOverlayWithCallback(editor, () -> started[0] = true);
            assertTrue(started[0]);
        } finally {
            LottieTask.EXECUTOR = background;
        }
    }

    /** Taps the tool's confirm (past the double-tap guard) and waits for the step it adds. */
    private static void confirm(ImageEditActivity editor) throws InterruptedException {
        ClickThrottle.lastThrottledTime = 0;
        editor.confirmButton.performClick();
        for (int t = 0; t < 3000 && !editor.stepStacker.hasCurrent(); t += 10) {
            runFor(10);
        }
    }

    private ImageEditActivity grainAdded() throws Exception {
        ImageEditActivity editor = openEditor();
        int edit = indexOf(editor, 64);
        pick(editor, edit, editor.mainMenuBeans.get(edit).subMenuBeans.indexOf(editor.findMenuPair(65).second));
        assertSame(editor.grainPanel, editor.currentPanel);
        drag(editor.grainPanel.seekBar);
        assertNotNull(RoundPool.getInstance().findGrainRound(editor.grainPanel.getEditId()));
        return editor;
    }

    // A slider moved in a panel is kept by confirm as one history step; undo takes it away, redo brings it back.
    @Test
    public void aConfirmedEditIsKeptAndUndone() throws Exception {
        ImageEditActivity editor = grainAdded();
        confirm(editor);
        assertNull(editor.currentPanel);
        RoundStep step = editor.getRoundStep(editor.grainPanel.getFuncType());
        assertNotNull(step);
        assertTrue(editor.undoButton.isEnabled());

        ClickThrottle.lastCheckedTime = 0;
        editor.undoButton.performClick();
        runFor(100);
        assertFalse(editor.stepStacker.hasCurrent());
        assertNull(RoundPool.getInstance().findGrainRound(step.round.id));
        assertTrue(editor.redoButton.isEnabled());
        ClickThrottle.lastCheckedTime = 0;
        editor.redoButton.performClick();
        runFor(100);
        assertSame(step, editor.stepStacker.getCurrent());
        assertNotNull(RoundPool.getInstance().findGrainRound(step.round.id));
    }

    // Undo and redo of another tool's step leave the enhance rounds alone.
    @Test
    public void anotherToolsRedoAddsNoEnhanceRound() throws Exception {
        ImageEditActivity editor = grainAdded();
        confirm(editor);
        RoundStep step = editor.getRoundStep(editor.grainPanel.getFuncType());
        ClickThrottle.lastCheckedTime = 0;
        editor.undoButton.performClick();
        runFor(100);
        ClickThrottle.lastCheckedTime = 0;
        editor.redoButton.performClick();
        runFor(100);
        assertSame(step, editor.stepStacker.getCurrent());
        assertNull(RoundPool.getInstance().findEnhanceRound(step.round.id));
    }

    // A cancelled panel leaves nothing in the history.
    @Test
    public void aCancelledEditLeavesNoStep() throws Exception {
        ImageEditActivity editor = grainAdded();
        ClickThrottle.lastThrottledTime = 0;
        editor.cancelButton.performClick();
        runFor(300);
        assertNull(editor.currentPanel);
        assertFalse(editor.stepStacker.hasCurrent());
        assertNull(RoundPool.getInstance().findGrainRound(editor.grainPanel.getEditId()));
    }

    private ImageEditActivity grainKept() throws Exception {
        ImageEditActivity editor = grainAdded();
        confirm(editor);
        shadowOf(app).clearNextStartedActivities();
        ClickThrottle.lastThrottledTime = 0;
        editor.saveButton.performClick();
        runFor(500);
        return editor;
    }

    // Save, then the sheet's export button: the edited photo is written and the result screen opens with it.
    @Test
    public void saveOpensTheResultScreenWithTheWrittenPhoto() throws Exception {
        ImageEditActivity editor = grainKept();
        assertTrue(editor.exportView.estimateText.getText().toString().matches("Estimated size: \\d+(\\.\\d+)? (MB|KB)"));
        ClickThrottle.lastCheckedTime = 0;
        editor.exportText.performClick();
        Intent result = nextStarted(5000);
        assertNotNull(result);
        assertEquals(EditSaveActivity.class.getName(), result.getComponent().getClassName());
        File saved = new File(result.getStringExtra("savedPath"));
        assertTrue(saved.length() > 0);
        Bitmap written = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(editor.imageEditor.getImageSize().getWidth(), written.getWidth());
    }

    // A pro export option (quality 80) stops an unpaid user at the pay page: nothing is saved.
    @Test
    public void aProExportOptionSendsAnUnpaidUserToThePayPage() throws Exception {
        ImageEditActivity editor = grainKept();
        ClickThrottle.lastCheckedTime = 0;
        editor.exportView.binding.rlQualityM.performClick();
        runFor(400);
        ClickThrottle.lastCheckedTime = 0;
        editor.exportText.performClick();
        Intent next = nextStarted(2000);
        assertNotNull(next);
        assertEquals(XTBillingActivity.class.getName(), next.getComponent().getClassName());
        runFor(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Without room on the device the confirmed edit is not kept: the panel closes and the history stays empty.
    @Test
    public void anEditIsNotKeptWithoutStorage() throws Exception {
        ImageEditActivity editor = grainAdded();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
        ClickThrottle.lastThrottledTime = 0;
        editor.confirmButton.performClick();
        runFor(1000);
        assertNull(editor.currentPanel);
        assertFalse(editor.stepStacker.hasCurrent());
    }

    // A photo without a face: the face magic tool finds none and says so over the photo.
    @Test
    public void theFaceToolTellsWhenItFindsNoFace() throws Exception {
        ImageEditActivity editor = openEditor();
        int face = indexOf(editor, 2);
        pick(editor, face, editor.mainMenuBeans.get(face).subMenuBeans.indexOf(editor.findMenuPair(53).second));
        assertSame(editor.faceMagicPanel, editor.currentPanel);
        for (int t = 0; t < 3000 && editor.tipView.getVisibility() != View.VISIBLE; t += 10) {
            runFor(10);
        }
        assertEquals(0f, DetectData.faceData.get(editor.faceMagicPanel.getCurrentRoundId())[0], 0f);
        assertEquals(View.VISIBLE, editor.tipView.getVisibility());
        assertEquals(app.getString(R.string.image_identify_face_fail), editor.tipView.getText().toString());
    }

    // Two tracked faces whose landmarks the face model can't find: both leave the cached face data.
    @Test
    public void facesWithoutLandmarksAllLeaveTheFaceCache() throws Exception {
        ImageEditActivity editor = openEditor();
        float[] faces = new float[1 + 2 * 216];
        faces[0] = 2;
        float[] boxes = {-0.8f, 0.6f, -0.2f, -0.2f, 0.2f, 0.6f, 0.8f, -0.2f};
        for (int i = 0; i < 2; i++) {
            System.arraycopy(boxes, i * 4, faces, 1 + i * 216, 4);
        }
        DetectData.faceData.put(9001, faces);
        editor.getDetectHandler().buildVnnFaceCache(9001, 0);
        assertEquals(0f, DetectData.faceData.get(9001)[0], 0f);
    }

    // Home's makeup card: the album's photo opens the editor straight on the makeup tool.
    @Test
    public void aHomeFeatureCardOpensTheEditorOnItsTool() throws Exception {
        XtMainActivity home = Robolectric.buildActivity(XtMainActivity.class).setup().get();
        runFor(300);
        ClickThrottle.lastCheckedTime = 0;
        home.binding.clMakeup.performClick();
        Intent album = nextStarted(3000);
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        ImageEditActivity editor = openEditor(editorIntentFromAlbum(album));
        assertSame(editor.makeupPanel, editor.currentPanel);
        assertTrue(editor.makeupPanel.isViewVisible());
    }

    // Holding compare shows the photo as it was opened; letting go shows the edit again.
    @Test
    public void holdingCompareShowsTheOriginal() throws Exception {
        ImageEditActivity editor = openEditor();
        long now = SystemClock.uptimeMillis();
        editor.compareButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        runFor(200);
        assertTrue(editor.isCompareTouched());
        assertTrue(editor.imageEditor.dualPass);
        editor.compareButton.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 5, 5, 0));
        runFor(200);
        assertFalse(editor.isCompareTouched());
        assertFalse(editor.imageEditor.dualPass);
    }

    // The beauty tool's auto and manual tabs switch its menus.
    @Test
    public void theAutoAndManualTabsSwitchTheBeautyMenus() throws Exception {
        ImageEditActivity editor = openEditor();
        int face = indexOf(editor, 2);
        pick(editor, face, editor.mainMenuBeans.get(face).subMenuBeans.indexOf(editor.findMenuPair(7).second));
        assertSame(editor.faceBeautyPanel, editor.currentPanel);
        assertEquals(View.VISIBLE, editor.bottomTab.getVisibility());
        assertTrue(editor.autoText.isSelected());
        editor.manualTab.performClick();
        runFor(100);
        assertTrue(editor.manualText.isSelected());
        assertFalse(editor.faceBeautyPanel.isAutoMode());
        editor.autoTab.performClick();
        runFor(100);
        assertTrue(editor.faceBeautyPanel.isAutoMode());
    }

    // A beauty round with a skin texture stroke while no texture mask is loaded: the texture pass leaves the photo as it is.
    @Test
    public void theSkinTexturePassLeavesThePhotoWithoutAMask() throws Exception {
        ImageEditActivity editor = openEditor();
        AssetsDeliveryManager.getInstance().prefs.edit().putBoolean(AssetsType.SKIN_TEXTURE.name(), true).commit();
        EditRound<RoundBeautyInfo> round = new EditRound<>(9003);
        round.editInfo = new RoundBeautyInfo(round.id);
        round.editInfo.roundTextureInfo.getLastManualDrawInfo();
        RoundPool.getInstance().addBeautyRound(round);
        RoundSkinFilter skin = editor.imageEditor.getSkinFilter();
        skin.updateRoundIndexAsync(round.id);
        GlTexture photo = GlTexture.create(1, 300, 400);
        GlTexture[] out = new GlTexture[1];
        skin.postToGlThread(() -> out[0] = skin.process(photo, 300, 400));
        for (int t = 0; t < 3000 && out[0] == null; t += 10) {
            runFor(10);
        }
        AssetsDeliveryManager.getInstance().prefs.edit().remove(AssetsType.SKIN_TEXTURE.name()).commit();
        RoundPool.getInstance().deleteBeautyRound(round.id);
        assertSame(photo, out[0]);
    }

    // The filter tool lists the catalog's filters; a tap fetches one from the server and applies it, confirm keeps it.
    @Test
    public void aFilterTappedInTheListIsAppliedAndKept() throws Exception {
        startServer();
        ImageEditActivity editor = openEditor();
        pick(editor, indexOf(editor, 5), -1);
        RecyclerView list = editor.filterPanel.getContentView().findViewById(R.id.rv_filter);
        FilterAdapter filters = (FilterAdapter) list.getAdapter();
        for (int t = 0; t < 3000 && filters.beans.isEmpty(); t += 10) {
            runFor(10);
        }
        assertTrue(((RecyclerView) editor.filterPanel.getContentView().findViewById(R.id.rv_filter_tab)).getAdapter().getItemCount() > 0);
        FilterBean filter = filters.beans.get(1);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        for (int t = 0; t < 5000 && filters.selectedBean == null; t += 10) {
            runFor(10);
        }
        assertEquals(filter.name, filters.selectedBean.name);
        confirm(editor);
        assertNotNull(editor.getRoundStep(editor.filterPanel.getFuncType()));
    }

    // Eraser > Remove (devices of 4 GB): a brushed area is filled by the retouch library, and confirm keeps it as a step.
    @Test
    public void removeFillsABrushedAreaAndConfirmKeepsIt() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4_000_000_000L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        DeviceInfo.cachedRamGb = 0;
        ImageEditActivity editor = openEditor();
        pickTool(editor, 18);
        assertSame(editor.removePanel, editor.currentPanel);
        // The remove brush lies on top of the photo; apply is the text button beside the masks.
        View brush = editor.container.getChildAt(editor.container.getChildCount() - 1);
        long now = SystemClock.uptimeMillis();
        brush.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        brush.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 150, 150, 0));
        brush.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 200, 200, 0));
        runFor(200);
        for (int i = 0; i < editor.container.getChildCount(); i++) {
            if (editor.container.getChildAt(i) instanceof TextView) {
                editor.container.getChildAt(i).performClick();
            }
        }
        RoundRemoveInfo remove = (RoundRemoveInfo) RoundPool.getInstance().findRemoveRound(editor.removePanel.getEditId()).editInfo;
        for (int t = 0; t < 3000 && remove.getEffectImagePath() == null; t += 10) {
            runFor(10);
        }
        assertTrue(new File(remove.getEffectImagePath()).length() > 0);
        confirm(editor);
        assertNotNull(editor.getRoundStep(editor.removePanel.getFuncType()));
    }

    // The effect tool's "more" opens the resource list; the effect picked there comes back selected in the tool.
    @Test
    public void anEffectPickedInTheResourceListIsSelectedInTheEffectTool() throws Exception {
        startServer();
        ImageEditActivity editor = openEditor();
        pick(editor, indexOf(editor, 17), -1);
        RecyclerView effects = editor.effectPanel.getContentView().findViewById(R.id.rv_effect);
        effects.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        DownloadManageActivity picker = Robolectric.buildActivity(DownloadManageActivity.class, request.intent).setup().get();
        for (int t = 0; t < 3000 && picker.resourceAdapter.getItemCount() == 0; t += 10) {
            runFor(10);
        }
        RecyclerView list = picker.binding.rvConfigList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rv_config_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        // The first tap fetches the effect from the server, the second one picks it.
        EffectBean effect = ((EffectAdapter) list.getAdapter()).items.get(0);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        for (int t = 0; t < 5000 && EffectConfigUtils.getDownloadState(effect) != DownloadState.SUCCESS; t += 10) {
            runFor(10);
        }
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(editor).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        EffectAdapter adapter = (EffectAdapter) effects.getAdapter();
        for (int t = 0; t < 5000 && adapter.selectedItem == null; t += 10) {
            runFor(10);
        }
        assertEquals(effect.id, adapter.selectedItem.id);
    }

    // An effect drawn on the body, picked while the body pack is not on the device, asks for the body pack.
    @Test
    public void aBodyEffectAsksForTheBodyPack() throws Exception {
        ImageEditActivity editor = openEditor();
        // An earlier test in this run may have installed the pack.
        GPDeliveryManager.INS.removeAssetsPack(GPDeliveryManager.INS.getBodyPackName());
        pick(editor, indexOf(editor, 17), -1);
        EffectLut layer = new EffectLut();
        layer.landmarkType = 3;
        EffectFlavor flavor = new EffectFlavor();
        flavor.layers = Collections.singletonList(layer);
        EffectBean bean = new EffectBean();
        bean.id = "body_effect";
        bean.flavors = Collections.singletonList(flavor);

        assertFalse(editor.effectPanel.selectEffect(0, bean, false));

        TextView title = editor.getWindow().getDecorView().findViewById(R.id.tvDownloadTitle);
        assertNotNull("the body pack's download dialog shows", title);
        assertEquals(app.getString(R.string.gp_assets_dialog_body_title), title.getText().toString());
    }

    // The crop tool's correct tab: its wheel rests at the middle, and turned a quarter to the right it skews the photo by half.
    @Test
    public void cropCorrectWheelSkewsThePhoto() throws Exception {
        ImageEditActivity editor = openEditor();
        MenuBean edit = editor.findMenuPair(23).first;
        pick(editor, editor.mainMenuBeans.indexOf(edit), edit.subMenuBeans.indexOf(editor.findMenuPair(23).second));
        CropPanel crop = (CropPanel) editor.currentPanel;
        crop.menuAdapter.callSelectPosition(2);
        runFor(200);
        CropScrollView wheel = crop.cropControlView.scrollView;
        assertEquals(0f, wheel.getProgress(), 0.01f);
        wheel.scrollTo(wheel.totalWidth * 3 / 4, 0);
        assertEquals(0.5f, crop.getCurrentCropInfo().correctX, 0.01f);
    }

    private static void pickTool(ImageEditActivity editor, int menuId) throws InterruptedException {
        MenuBean main = editor.findMenuPair(menuId).first;
        pick(editor, editor.mainMenuBeans.indexOf(main), main.subMenuBeans.indexOf(editor.findMenuPair(menuId).second));
    }

    private static void cancel(ImageEditActivity editor) throws InterruptedException {
        ClickThrottle.lastThrottledTime = 0;
        editor.cancelButton.performClick();
        runFor(100);
    }

    // Face retouch's tabs lie in the editor's tab row; once it closes, the Face sub menu lists the Face tools again.
    @Test
    public void faceRetouchLeavesTheSubMenuToTheFaceTools() throws Exception {
        ImageEditActivity editor = openEditor();
        pickTool(editor, 24);
        assertSame(editor.faceRetouchPanel.menuAdapter, editor.bottomMenuList.getAdapter());
        cancel(editor);
        assertSame(editor.subMenuAdapter, editor.subMenuList.getAdapter());
    }

    // The tab row holds the open tool's tabs only: shown again after cosmetic hid it, empty for a tool without tabs.
    @Test
    public void theTabRowShowsTheOpenToolsTabs() throws Exception {
        ImageEditActivity editor = openEditor();
        pickTool(editor, 48);
        cancel(editor);
        pickTool(editor, 6);
        assertTrue(editor.bottomMenuList.isShown());
        assertSame(editor.tonePanel.menuAdapter, editor.bottomMenuList.getAdapter());
        cancel(editor);
        pickTool(editor, 53);
        assertNull(editor.bottomMenuList.getAdapter());
    }

    // A photo without a face: cosmetic stops looking and says so over the photo; that overlay's Cancel leaves the tool.
    @Test
    public void cosmeticTellsWhenItFindsNoFace() throws Exception {
        ImageEditActivity editor = openEditor();
        pickTool(editor, 48);
        ViewGroup decor = (ViewGroup) editor.getWindow().getDecorView();
        for (int t = 0; t < 3000 && !(decor.getChildAt(decor.getChildCount() - 1) instanceof IdentifyControlView); t += 10) {
            runFor(10);
        }
        IdentifyControlView overlay = (IdentifyControlView) decor.getChildAt(decor.getChildCount() - 1);
        runFor(500);
        assertNull(editor.makeupPanel.highlightView);
        ClickThrottle.lastThrottledTime = 0;
        overlay.cancelText.performClick();
        runFor(100);
        assertNull(editor.currentPanel);
        assertFalse(overlay.isAttachedToWindow());
    }

    // Body > Abs names itself on the bar.
    @Test
    public void aStickerToolShowsItsOwnName() throws Exception {
        ImageEditActivity editor = openEditor();
        pickTool(editor, 58);
        assertEquals(app.getString(R.string.menu_abs), editor.titleView.getText().toString());
    }

    // An open tool with a tutorial offers it on its bar; a tap there opens the tutorials.
    @Test
    public void anOpenToolOpensItsTutorial() throws Exception {
        ImageEditActivity editor = openEditor();
        pickTool(editor, 24);
        assertTrue(editor.tutorialIcon.isShown());
        ClickThrottle.lastCheckedTime = 0;
        editor.tutorialIcon.performClick();
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
    }

    // The hair tool brings its own bar in place of the editor's; its back leaves the tool.
    @Test
    public void theHairToolUsesItsOwnBar() throws Exception {
        ImageEditActivity editor = openEditor();
        pickTool(editor, 55);
        assertFalse(editor.bottomPanel.isShown());
        ClickThrottle.lastCheckedTime = 0;
        ClickThrottle.lastThrottledTime = 0;
        editor.hairPanel.backButton.performClick();
        runFor(100);
        assertNull(editor.currentPanel);
    }

    // A photo without a face: the shrink tool finds none and turns to its manual control.
    @Test
    public void shrinkTurnsManualWhenItFindsNoFace() throws Exception {
        ImageEditActivity editor = openEditor();
        pickTool(editor, 25);
        assertSame(editor.shrinkPanel, editor.currentPanel);
        for (int t = 0; t < 3000 && editor.shrinkPanel.panelMode != 1; t += 10) {
            runFor(10);
        }
        assertEquals(0f, DetectData.faceData.get(editor.shrinkPanel.getCurrentRoundId())[0], 0f);
        assertSame(editor.shrinkPanel.manualMenu, editor.shrinkPanel.selectedMenu);
        assertEquals(View.VISIBLE, editor.shrinkPanel.panelLayout.getVisibility());
    }

    // Tattoo: the editor's bar is locked while a mask stroke is drawn and usable again once it ends.
    @Test
    public void aTattooStrokeLocksTheBarOnlyWhileDrawn() throws Exception {
        ImageEditActivity editor = openEditor();
        pickTool(editor, 20);
        assertSame(editor.tattooPanel, editor.currentPanel);
        editor.tattooPanel.maskControlListener.onDrawPreview(true, new float[]{10, 10});
        assertTrue(editor.adjusting);
        runFor(100);
        editor.tattooPanel.maskControlListener.onDrawPreview(false, new float[]{10, 10});
        assertFalse(editor.adjusting);
    }

    // Skin tone runs from cold to warm on a centred bar: a cold tone shows left of the middle.
    @Test
    public void aColdSkinToneShowsOnTheColdHalfOfTheBar() throws Exception {
        ImageEditActivity editor = openEditor();
        pickTool(editor, 54);
        assertSame(editor.skinTonePanel, editor.currentPanel);
        editor.skinTonePanel.selectedBean.tone = -0.5f;
        editor.skinTonePanel.syncSeekBarsFromBean();
        assertEquals(-50, editor.skinTonePanel.toneSeekBar.getProgress());
    }

    // Teeth whitening grades each frame it is given, so a changed photo is not blended with an older grade.
    @Test
    public void teethWhiteningGradesEachFrameItIsGiven() {
        int[] graded = {0};
        TeethWhitenFilter teeth = new TeethWhitenFilter();
        teeth.lutApplier = new ExposureIntensityFilter() {
            @Override
            public void drawDual(int texture0, int texture1, float intensity, float exposure) {
                graded[0]++;
            }
        };
        TextureManager pool = new TextureManager();
        teeth.setFramePool(pool);
        GlTexture mask = pool.createTextureSized(8, 8);
        for (int frame = 0; frame < 2; frame++) {
            GlTexture photo = pool.createTextureSized(8, 8);
            teeth.process(photo, mask.getTextureId(), 8, 8, 0.5f).release();
            photo.release();
        }
        assertEquals(2, graded[0]);
    }

    // Smoothing blurs each frame it is given, so a changed photo is not blended with an older blur.
    @Test
    public void smoothingBlursEachFrameItIsGiven() {
        TextureManager pool = new TextureManager();
        int[] blurred = {0};
        FaceEffectRenderer smooth = new FaceEffectRenderer();
        smooth.smoothPass = new BlurPipeline() {
            @Override
            public GlTexture blurScaled(GlTexture input, int width, int height, RectF bounds) {
                blurred[0]++;
                return pool.createTextureSized(width, height);
            }
        };
        smooth.setFramePool(pool);
        smooth.setSize(4, 4);
        GlTexture mask = pool.createTextureSized(8, 8);
        for (int frame = 0; frame < 2; frame++) {
            GlTexture photo = pool.createTextureSized(8, 8);
            smooth.process(photo, mask.getTextureId(), 8, 8, 0.5f).release();
            photo.release();
        }
        assertEquals(2, blurred[0]);
    }

    // With two faces, a change to the makeup of the face that is not the target shows on the next frame.
    @Test
    public void theOtherFacesMakeupFollowsItsChange() throws Exception {
        ImageEditActivity editor = openEditor();
        MakeupRenderer makeup = new MakeupRenderer(editor.imageEditor);
        TextureManager pool = makeup.texturePool;
        int[] drawn = {0};
        GpuFilter lipstick = new GpuFilter() {
            @Override
            public GlTexture render(GlTexture source) {
                drawn[0]++;
                return pool.createTextureSized(source.getWidth(), source.getHeight());
            }
        };
        lipstick.strength = 1;
        makeup.effectRenderer = new app.gl.effect.MakeupRenderer() {
            @Override
            public void applyEffectMap(Map<Integer, EffectConfig> configMap) {
            }

            @Override
            public void updateFaceData(FaceData faceData, float[] extraPoints, android.util.Size imageSize, int faceIndex) {
            }

            @Override
            public List<GpuFilter> getEffectsExceptLookup() {
                return Collections.singletonList(lipstick);
            }
        };
        makeup.lutManager = new LutTextureManager();
        makeup.lutManager.faceResult = new FaceResult(2, new FaceData[2]);
        makeup.lutManager.eyeKeypoints = EyeKeypoints.empty();
        MakeupBean lips = new MakeupBean();
        lips.groupId = 3601;
        MakeupEffectBean effect = new MakeupEffectBean();
        effect.type = 1;
        effect.intensity = 0.6f;
        lips.effectBeans = Collections.singletonList(effect);
        makeup.roundCosmeticInfo = new RoundCosmeticInfo(1);
        RoundCosmeticInfo.MakeupInfo info = makeup.roundCosmeticInfo.applyMakeupEffect(1, lips);
        GlTexture photo = pool.createTextureSized(8, 8);
        makeup.applyOtherTargets(photo, 0).release();
        info.intensity = 0.2f;
        makeup.applyOtherTargets(photo, 0).release();
        assertEquals(2, drawn[0]);
    }
}
