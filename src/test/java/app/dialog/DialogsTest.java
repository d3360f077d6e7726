package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.gp_delivery.GPDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;
import com.tencent.mmkv.MMKV;
import com.weltetec.xt.activity.TutorialActivity;
import com.weltetec.xt.activity.XTSettingActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.AppHelper;
import app.prefs.TemporaryStore;
import app.util.AppContextHolder;
import app.util.ClickThrottle;
import app.util.NetworkMonitor;
import app.util.ScreenUtils;
import d.j.b.w.dranetra.DraneTraShareDialog;
import localserver.LocalFileServer;

import d.j.b.w.dialogs.StableModeDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private AppCompatActivity activity;
    private final List<String> calls = new ArrayList<>();

    @Rule
    public TemporaryFolder serverDir = new TemporaryFolder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppContextHolder.context = activity.getApplication();
        MMKV.initialize(activity);
    }

    private InteractDialog interact() {
        return new InteractDialog(activity).setTitleLabel("Quit?").setContentText("Changes will be lost")
                .setActiveLabel("Yes").setInactiveLabel("No")
                .setListener(new InteractDialog.InteractListener() {
                    @Override
                    public void onInactive() {
                        calls.add("inactive");
                    }

                    @Override
                    public void onActive() {
                        calls.add("active");
                    }

                    @Override
                    public void onConfirm() {
                        calls.add("confirm");
                    }
                });
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void interactDialogShowsItsTextsAndReportsTheTappedButton() {
        InteractDialog dialog = interact();
        dialog.show();
        View view = dialog.getView();
        assertTrue(dialog.isShowing());
        assertEquals("Quit?", text(view, R.id.tv_title));
        assertEquals("Changes will be lost", text(view, R.id.tv_tip_content));
        assertEquals("Yes", text(view, R.id.tv_active));
        assertEquals("No", text(view, R.id.tv_inactive));

        view.findViewById(R.id.tv_active).performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.getView().findViewById(R.id.tv_inactive).performClick();
        assertEquals(List.of("active", "inactive"), calls);
    }

    @Test
    public void interactDialogWithoutTwoButtonsOffersOnlyConfirm() {
        InteractDialog dialog = interact().setButtonsActive(false).setConfirmLabel("Got it");
        dialog.show();
        View view = dialog.getView();
        assertEquals(View.INVISIBLE, view.findViewById(R.id.tv_active).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_confirm).getVisibility());
        assertEquals("Got it", text(view, R.id.tv_confirm));
        view.findViewById(R.id.tv_confirm).performClick();
        assertEquals(List.of("confirm"), calls);
    }

    @Test
    public void confirmDialogAnswersYesOrNo() {
        ConfirmDialog dialog = new ConfirmDialog(activity).setTitle("Delete").setMessage("Delete the cache?")
                .setConfirmText("Delete").setListener(yes -> calls.add("yes=" + yes));
        dialog.show();
        assertEquals("Delete", dialog.binding.tvTitle.getText().toString());
        assertEquals("Delete the cache?", dialog.binding.tvContent.getText().toString());
        assertEquals("Delete", dialog.binding.tvYes.getText().toString());
        dialog.binding.tvYes.performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.binding.tvNo.performClick();
        assertEquals(List.of("yes=true", "yes=false"), calls);
    }

    @Test
    public void noticeDialogShowsItsMessageAndReportsTheAction() {
        NoticeDialog dialog = new NoticeDialog(activity).setTitle("Notice").setMessage("Saved to the album")
                .setConfirmText("OK!").setListener(() -> calls.add("action"));
        dialog.show();
        assertEquals("Saved to the album", dialog.binding.tvContent.getText().toString());
        assertEquals("OK!", dialog.binding.tvYes.getText().toString());
        dialog.binding.tvYes.performClick();
        assertEquals(List.of("action"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lowMemoryDialogOffersCloseAndDoNotRemind() {
        NoRemindDialog dialog = new NoRemindDialog(activity).setListener(new NoRemindDialog.ChoiceListener() {
            @Override
            public void onClose() {
                calls.add("close");
            }

            @Override
            public void onNoRemind() {
                calls.add("noRemind");
            }
        });
        dialog.show();
        assertEquals(activity.getString(R.string.text_do_not_remind_anymore), dialog.binding.tvCancel.getText().toString());
        dialog.binding.tvCancel.performClick();
        dialog.show();
        dialog.binding.tvYes.performClick();
        assertEquals(List.of("noRemind", "close"), calls);
    }

    @Test
    public void loadingDialogShowsItsTextAfterTheDelayAndCanBeCancelled() {
        LoadingDialog dialog = new LoadingDialog(activity, "Saving…");
        dialog.setOnCancelListener(d -> calls.add("cancel"));
        dialog.showCancel();
        dialog.show();
        assertEquals(View.INVISIBLE, dialog.contentPanel.getVisibility());
        ShadowLooper.idleMainLooper(dialog.delayMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, dialog.contentPanel.getVisibility());
        assertEquals("Saving…", dialog.contentView.getText().toString());
        dialog.cancelView.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("cancel"), calls);
    }

    @Test
    public void anOverlayThatBlocksTouchesTakesTheTaps() {
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        assertTrue(dialog.getView().isClickable());
        dialog.setTouchBlocked(true);
        assertTrue(dialog.getView().isClickable());
    }

    @Test
    public void detectModeDialogReportsTheChosenMode() {
        DetectModeDialog dialog = new DetectModeDialog(activity).setSingleSelected(true)
                .setListener(new DetectModeDialog.OnDetectModeListener() {
                    @Override
                    public void onCancel() {
                        calls.add("cancel");
                    }

                    @Override
                    public void onConfirm(boolean singleDetectMode) {
                        calls.add("single=" + singleDetectMode);
                    }
                });
        dialog.show();
        assertTrue(dialog.singleSelectView.isSelected());
        dialog.multiSelectView.performClick();
        assertFalse(dialog.singleSelectView.isSelected());
        dialog.okView.performClick();
        assertEquals(List.of("single=false"), calls);
    }

    @Test
    public void stableModeDialogShowsItsTextsAndAnswers() {
        StableModeDialog dialog = new StableModeDialog(activity).setListener(pro -> calls.add("pro=" + pro));
        dialog.show();
        assertEquals(activity.getString(R.string.text_stable_mode_dialog_title), dialog.binding.tvTitle.getText().toString());
        dialog.binding.tvYes.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("pro=true"), calls);
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void rateDialogRatesFiveStarsInTheStore() {
        RateDialog dialog = RateDialog.create(activity, stars -> calls.add("stars=" + stars));
        dialog.show();
        View root = dialog.getWindow().getDecorView();
        assertTrue(findText(root, activity.getString(R.string.rate_us_title)) != null);
        findText(root, "Rate 5 stars").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("stars=5"), calls);
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    @Test
    public void exportProgressDialogShowsTheProgressAndLetsTheListenerRefuseCancel() {
        ExportProgressDialog dialog = new ExportProgressDialog(activity);
        dialog.setListener(() -> {
            calls.add("cancel");
            return calls.size() == 2;
        });
        dialog.show();
        assertEquals("0%", dialog.progressText.getText().toString());
        dialog.setProgress(150);
        assertEquals("100%", dialog.progressText.getText().toString());
        dialog.setProgress(25);
        assertEquals("25%", dialog.progressText.getText().toString());
        assertEquals(ScreenUtils.dpToPx(240) / 4, dialog.progressBg.getLayoutParams().width);

        dialog.cancelView.performClick();
        assertTrue(dialog.isShowing());
        dialog.cancelView.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void busyDialogCountsDownTheWaitAndClosesWhenItIsOver() {
        // Busy since a minute ago: 3:5x of the five minutes are left.
        TemporaryStore.writeLong("KEY_BUSY_TIME", System.currentTimeMillis() - 60_500L);
        assertTrue(BusyTimeDialog.isBusy());
        BusyTimeDialog dialog = new BusyTimeDialog(activity);
        dialog.show();
        assertTrue(dialog.binding.contentText.getText().toString().matches("Too many requests right now\\. Please try again in 3:5\\d\\."));

        TemporaryStore.writeLong("KEY_BUSY_TIME", System.currentTimeMillis() - 300_000L);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aiFilterDialogCountsUpThenRunsTheWaitingResultOnceItsDelayIsOver() throws Exception {
        AiFilterDialog dialog = new AiFilterDialog(activity);
        dialog.show();
        assertEquals(activity.getString(R.string.ai_filter_loading), dialog.binding.contentText.getText().toString());
        assertEquals(View.INVISIBLE, dialog.binding.cancelImage.getVisibility());
        dialog.updateProgressText(7);
        assertEquals("Generating  7%", dialog.binding.progressText.getText().toString());

        dialog.setDelay(1);
        dialog.startProgress(97, 100);
        String done = activity.getString(R.string.ai_filter_successfully_generated);
        for (int i = 0; i < 500 && !done.equals(dialog.binding.progressText.getText().toString()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(done, dialog.binding.progressText.getText().toString());

        // The result waits for the 3 s loading delay, then runs and closes the dialog.
        dialog.runWhenReady(() -> calls.add("result"));
        assertTrue(calls.isEmpty());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(List.of("result"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void proPassShareDialogSharesTheApp() {
        DraneTraShareDialog dialog = new DraneTraShareDialog(activity);
        dialog.show();
        assertEquals(View.VISIBLE, dialog.binding.clDialogContainer.getVisibility());
        ClickThrottle.lastCheckedTime = 0;
        dialog.binding.tvConfirm.performClick();
        assertFalse(dialog.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.pro_pass_share_content)));
    }

    /** Runs the main looper task by task until the dialog closes, noting the download button's texts. */
    private static List<String> runUntilClosed(BooleanSupplier showing, TextView button) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        long end = System.currentTimeMillis() + 20_000L;
        while (showing.getAsBoolean() && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                texts.add(button.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void modelDownloadDialogShowsItsProgressAndCanBeRetriedAfterAFailure() throws Exception {
        LocalFileServer server = new LocalFileServer(serverDir.getRoot(), 0).start();
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, server.baseUrl());
        try {
            ModelDownloadDialog closed = new ModelDownloadDialog(activity);
            closed.show();
            closed.binding.cancelButton.performClick();
            assertFalse(closed.isShowing());

            // Nothing on the server yet: the download fails, the dialog closes with a network error.
            ModelDownloadDialog first = new ModelDownloadDialog(activity);
            first.show();
            first.binding.confirmText.performClick();
            runUntilClosed(first::isShowing, first.binding.confirmText);
            assertFalse(first.isShowing());
            assertEquals(activity.getString(R.string.net_error), toastText());
            assertFalse(AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.AI_REMOVE));

            File zip = new File(serverDir.getRoot(), "assets_delivery/ai_remove.zip");
            zip.getParentFile().mkdirs();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("ai_remove/model.bin"));
                out.write(new byte[4096]);
                out.closeEntry();
            }
            ModelDownloadDialog retry = new ModelDownloadDialog(activity);
            retry.show();
            retry.binding.confirmText.performClick();
            List<String> texts = runUntilClosed(retry::isShowing, retry.binding.confirmText);
            assertFalse(retry.isShowing());
            assertTrue(texts.toString(), texts.contains(activity.getString(R.string.text_downloading_model) + "100 %"));
            assertTrue(AssetsDeliveryManager.getInstance().isDownloaded(AssetsType.AI_REMOVE));
        } finally {
            server.stop();
            System.clearProperty(AppHelper.SERVER_URL_PROPERTY);
        }
    }

    @Test
    public void assetsDownloadDialogDownloadsTheTutorialPackWithProgressThenOpensTheTutorials() throws Exception {
        File zip = new File(serverDir.getRoot(), "asset_packs/z_tutorial.zip");
        zip.getParentFile().mkdirs();
        byte[] video = new byte[300 * 1024];
        new Random(1).nextBytes(video);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("tutorial/face.mp4"));
            out.write(video);
            out.closeEntry();
        }
        LocalFileServer server = new LocalFileServer(serverDir.getRoot(), 0).start();
        System.setProperty(AppHelper.SERVER_URL_PROPERTY, server.baseUrl());
        try {
            XTSettingActivity settings = Robolectric.buildActivity(XTSettingActivity.class).setup().get();
            settings.binding.llTutorial.performClick();
            AssetsDownloadDialog dialog = settings.tutorialDialog;
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.gp_tutorial_download_tip), dialog.tipText.getText().toString());
            assertTrue(dialog.downloadBtn.getText().toString().startsWith("Download ("));

            // The network callback the app registers at start hears the network come up.
            ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
            for (int i = 0; i < 500 && shadowOf(connectivity).getNetworkCallbacks().isEmpty(); i++) {
                Thread.sleep(10);
            }
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onAvailable(connectivity.getActiveNetwork());
            }
            dialog.downloadBtn.performClick();
            assertEquals("Downloading 1%", dialog.downloadBtn.getText().toString());
            List<String> texts = runUntilClosed(dialog::isShowing, dialog.downloadBtn);
            assertFalse(dialog.isShowing());
            assertTrue(texts.toString(), texts.contains("Downloading 100%") && texts.stream().anyMatch(
                    t -> t.matches("Downloading [1-9]\\d%")));
            assertTrue(GPDeliveryManager.INS.isTutorialReady());
            assertEquals(activity.getString(R.string.gp_tutorial_download_success_tip), toastText());
            assertEquals(TutorialActivity.class.getName(),
                    shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        } finally {
            GPDeliveryManager.INS.removeAssetsPack("z_tutorial");
            NetworkMonitor.networkAvailable = false;
            server.stop();
            System.clearProperty(AppHelper.SERVER_URL_PROPERTY);
        }
    }
}
