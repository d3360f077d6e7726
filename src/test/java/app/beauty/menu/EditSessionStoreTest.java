package app.beauty.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;
import com.tencent.mmkv.MMKV;
import com.weltetec.xt.bean.BaseEditMedia;
import com.weltetec.xt.bean.EditLog;
import com.weltetec.xt.bean.ImageEditMedia;
import com.weltetec.xt.model.FuncType;
import com.weltetec.xt.model.StepStacker;
import com.weltetec.xt.model.image.EditRound;
import com.weltetec.xt.model.image.RoundFilterInfo;
import com.weltetec.xt.model.image.RoundStep;
import com.weltetec.xt.project.bean.ProjectSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.project.ProjectStorage;
import app.util.AppContextHolder;
import app.util.ClickThrottle;

/** The photo editor saves its history as a project; the home screen offers it again. */
@RunWith(RobolectricTestRunner.class)
public class EditSessionStoreTest {
    private Activity home;

    @Before
    public void setUp() {
        AppContextHolder.context = ApplicationProvider.getApplicationContext();
        MMKV.initialize(AppContextHolder.context);
        home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static RoundStep<RoundFilterInfo> filterStep(int roundId, float progress, String path) {
        EditRound<RoundFilterInfo> round = new EditRound<>(roundId);
        round.editInfo = new RoundFilterInfo(roundId);
        round.editInfo.progress = progress;
        return new RoundStep<>(FuncType.FILTER, round, new RoundStep.RoundImage(path, 640, 480));
    }

    /** Saves like ImageEditActivity does and waits for the background write. */
    private static void saveProject(int steps, int undos) throws InterruptedException {
        StepStacker<RoundStep> stacker = new StepStacker<>();
        for (int i = 1; i <= steps; i++) {
            stacker.push(filterStep(i, i / 10f, "/cache/round" + i + ".jpg"));
        }
        for (int i = 0; i < undos; i++) {
            stacker.prev();
        }
        ImageEditMedia media = new ImageEditMedia("/sdcard/DCIM/face.jpg", "face.jpg");
        media.flags = BaseEditMedia.FROM_LAST_EDIT;
        new File(ProjectStorage.projectDir, "project.json").delete();
        EditSessionStore.saveProject(stacker, null, media, new EditLog());
        EditSessionStore.markProjectEditing();
        for (int i = 0; i < 250 && ProjectStorage.loadProjectSnapshot() == null; i++) {
            Thread.sleep(20);
        }
    }

    private void tapDialogButton(int id) {
        ShadowLooper.idleMainLooper();
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        View dialog = decor.getChildAt(decor.getChildCount() - 1);
        ClickThrottle.lastCheckedTime = 0;
        dialog.findViewById(id).performClick();
    }

    @Test
    public void aSavedProjectIsOfferedAndReopensWithItsStepsAndPointer() throws Exception {
        saveProject(3, 1);
        List<ProjectSnapshot> opened = new ArrayList<>();

        assertTrue(EditSessionStore.restoreLastProject(home, opened::add));
        tapDialogButton(R.id.tv_active);

        assertEquals(1, opened.size());
        ProjectSnapshot project = opened.get(0);
        assertEquals(3, project.stepStacker.stepList.size());
        assertEquals(1, project.stepStacker.listPointer);
        RoundStep<?> second = (RoundStep<?>) project.stepStacker.stepList.get(1);
        assertEquals(FuncType.FILTER, second.editType);
        assertEquals(2, second.round.id);
        assertEquals(0.2f, ((RoundFilterInfo) second.round.editInfo).progress, 0f);
        assertEquals("/cache/round2.jpg", second.roundImage.path);
        assertTrue(project.editMedia instanceof ImageEditMedia);
        assertTrue(project.editMedia.fromLastEdit());
        assertEquals("/sdcard/DCIM/face.jpg", project.editMedia.originalUri);

        // The editor takes the pending project once.
        assertSame(project, EditSessionStore.takePendingProject());
        assertNull(EditSessionStore.takePendingProject());
        assertTrue(EditSessionStore.hasProjectEditing());
    }

    @Test
    public void decliningForgetsTheProjectAndNothingIsOfferedWithoutTheFlag() throws Exception {
        saveProject(2, 0);
        List<ProjectSnapshot> opened = new ArrayList<>();

        assertTrue(EditSessionStore.restoreLastProject(home, opened::add));
        tapDialogButton(R.id.tv_inactive);

        assertTrue(opened.isEmpty());
        assertFalse(EditSessionStore.hasProjectEditing());
        assertFalse(EditSessionStore.restoreLastProject(home, opened::add));
    }

    @Test
    public void aProjectWithoutItsMediaIsNotOffered() {
        ProjectSnapshot broken = new ProjectSnapshot();
        broken.stepStacker = EditSessionStore.buildStepStackerSnapshot(new StepStacker<RoundStep>());
        ProjectStorage.saveProjectSnapshot(broken);
        EditSessionStore.markProjectEditing();

        assertFalse(EditSessionStore.restoreLastProject(home, project -> { }));
    }
}
