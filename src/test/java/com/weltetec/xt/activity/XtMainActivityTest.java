package com.weltetec.xt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.billing.XTBillingActivity;
import com.weltetec.xt.activity.cache.XTCacheActivity;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.weltetec.xt.activity.image.ImageEditActivity;
import com.weltetec.xt.bean.BannerConfig;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.EditLog;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.bean.ImageEditMedia;
import com.weltetec.xt.model.EditStep;
import com.weltetec.xt.model.MenuConst;
import com.weltetec.xt.model.StepStacker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.beauty.menu.EditSessionStore;
import app.util.ClickThrottle;

@RunWith(RobolectricTestRunner.class)
public class XtMainActivityTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    /** Runs the main looper in step with the clock, so the app's worker threads keep pace. */
    private static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private XtMainActivity openHome() throws InterruptedException {
        XtMainActivity home = Robolectric.buildActivity(XtMainActivity.class).setup().get();
        runFor(300);
        return home;
    }

    /** Taps the view (past the double-tap guard) and returns the screen it starts. */
    private Intent tap(View view) throws InterruptedException {
        ClickThrottle.lastCheckedTime = 0;
        view.performClick();
        for (int t = 0; t < 3000; t += 10) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            runFor(10);
        }
        return null;
    }

    private void grantMediaPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    @Test
    public void homeShowsItsHeaderCardsAndTheShippedBanners() throws Exception {
        XtMainActivity home = openHome();
        List<String> banners = new ArrayList<>();
        for (BannerConfig.BannerBean banner : home.mainDisplay.bannerBeans) {
            banners.add(banner.name);
        }
        assertEquals(List.of("retouch", "makeup", "camera"), banners);
        assertEquals(View.VISIBLE, home.binding.ivSetting.getVisibility());
        assertEquals(View.VISIBLE, home.binding.ivPro.getVisibility());
        assertEquals(View.GONE, home.binding.tvDebug.getVisibility());
        // No A/B config ships: the hair card and the filter card show, the template card does not.
        assertEquals(app.getString(R.string.Hair), home.binding.tvHair.getText().toString());
        assertEquals(View.VISIBLE, home.binding.clFilter.getVisibility());
        assertEquals(View.GONE, home.binding.clTemplate.getVisibility());
    }

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        grantMediaPermissions();
        XtMainActivity home = openHome();
        assertEquals(XTSettingActivity.class.getName(), tap(home.binding.ivSetting).getComponent().getClassName());
        assertEquals(XTCacheActivity.class.getName(), tap(home.binding.ivResourceCenter).getComponent().getClassName());
        assertEquals(XTBillingActivity.class.getName(), tap(home.binding.ivPro).getComponent().getClassName());
        assertEquals(CameraActivity.class.getName(), tap(home.binding.clCameraBtn).getComponent().getClassName());

        Intent album = tap(home.binding.clGalleryBtn);
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(1, ((EditIntent) album.getParcelableExtra("editIntent")).fromType);

        Intent makeup = tap(home.binding.clMakeup);
        assertEquals(AlbumActivity.class.getName(), makeup.getComponent().getClassName());
        assertEquals(MenuConst.MENU_COSMETIC, ((FeatureIntent) makeup.getParcelableExtra("featureIntent")).menuId);
    }

    // Without the media permissions a card asks for them: a refusal opens nothing, a grant the album.
    @Test
    public void recommendedFeatureWaitsForTheMediaPermissions() throws Exception {
        XtMainActivity home = openHome();
        Intent request = tap(home.binding.clRetouch);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertTrue(List.of(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_MEDIA_IMAGES));
        answerPermissions(home, request, PackageManager.PERMISSION_DENIED);
        runFor(100);
        assertNull(shadowOf(app).getNextStartedActivity());

        request = tap(home.binding.clRetouch);
        grantMediaPermissions();
        answerPermissions(home, request, PackageManager.PERMISSION_GRANTED);
        Intent album = shadowOf(app).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(MenuConst.MENU_RETOUCH, ((FeatureIntent) album.getParcelableExtra("featureIntent")).menuId);
    }

    /** Answers the permission request as the system's dialog does. */
    private static void answerPermissions(XtMainActivity home, Intent request, int result) {
        String[] requested = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[requested.length];
        Arrays.fill(results, result);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", requested)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, answer);
    }

    // A feature banner opens the album on its feature, the camera banner the camera.
    @Test
    public void eachBannerOpensItsFeature() throws Exception {
        grantMediaPermissions();
        XtMainActivity home = openHome();
        ViewPager2 pager = home.mainDisplay.viewPager;
        // Home reopens at the banner it last showed (kept when an earlier home turned): start from the first.
        int first = pager.getCurrentItem() - pager.getCurrentItem() % home.mainDisplay.bannerBeans.size();
        pager.setCurrentItem(first, false);
        runFor(100);
        Intent album = tap(bannerPage(pager));
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(24, ((FeatureIntent) album.getParcelableExtra("featureIntent")).menuId);

        pager.setCurrentItem(first + 2, false);
        runFor(100);
        assertEquals(CameraActivity.class.getName(), tap(bannerPage(pager)).getComponent().getClassName());
    }

    private static View bannerPage(ViewPager2 pager) {
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        return list.getLayoutManager().findViewByPosition(pager.getCurrentItem());
    }

    @Test
    public void homeOffersToRestoreTheSavedProject() throws Exception {
        grantMediaPermissions();
        ImageEditMedia media = new ImageEditMedia("/sdcard/DCIM/photo.jpg", null);
        EditSessionStore.saveProject(new StepStacker<EditStep>(), null, media, new EditLog());
        EditSessionStore.markProjectEditing();
        runFor(300);
        XtMainActivity home = openHome();
        View root = home.getWindow().getDecorView();
        TextView title = root.findViewById(R.id.tv_title);
        assertNotNull(title);
        assertEquals(app.getString(R.string.xt_Restore_Lsat_Edit), title.getText().toString());
        Intent editor = tap(root.findViewById(R.id.tv_active));
        assertEquals(ImageEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("/sdcard/DCIM/photo.jpg", ((ImageEditMedia) editor.getParcelableExtra("editMedia")).originalUri);
    }

    @Test
    public void aTapOnCancelOfTheRestorePromptDropsTheSavedProject() throws Exception {
        grantMediaPermissions();
        EditSessionStore.saveProject(new StepStacker<EditStep>(), null, new ImageEditMedia("/sdcard/DCIM/photo.jpg", null), new EditLog());
        EditSessionStore.markProjectEditing();
        runFor(300);
        View root = openHome().getWindow().getDecorView();
        // A finger on the middle of Cancel, as drawn on the screen.
        View cancel = root.findViewById(R.id.tv_inactive);
        int[] at = new int[2];
        cancel.getLocationInWindow(at);
        float x = at[0] + cancel.getWidth() / 2f, y = at[1] + cancel.getHeight() / 2f;
        ClickThrottle.lastCheckedTime = 0;
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        runFor(300);
        assertFalse(EditSessionStore.hasProjectEditing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
