package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cherisher.face.beauty.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import d.j.b.w.dialogs.StableModeDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private AppCompatActivity activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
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
}
