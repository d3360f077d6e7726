package app.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.util.AppContextHolder;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private AppCompatActivity activity;
    private final List<String> steps = new ArrayList<>();

    @Before
    public void setUp() {
        AppContextHolder.context = ApplicationProvider.getApplicationContext();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private void answer(int... results) {
        PermissionHelper.onPermissionResult(activity, MediaPermissions.requiredPermissions, results,
                () -> steps.add("denied"), () -> steps.add("granted"), () -> steps.add("deniedForGood"));
    }

    // A refusal the system will still ask about goes to the denied step (home asks again); one for
    // good goes to its own step, so asking again never loops on an answer that comes back at once.
    @Test
    public void eachAnswerRunsItsOwnStep() {
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        answer(granted, granted);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MediaPermissions.requiredPermissions[0], true);
        answer(denied, granted);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MediaPermissions.requiredPermissions[0], false);
        answer(denied, granted);
        answer();
        assertEquals(List.of("granted", "denied", "deniedForGood"), steps);
    }

    @Test
    public void deniedDialogSendsTheUserToTheAppSettings() {
        PermissionHelper.showPermissionDeniedDialog(activity);
        activity.getWindow().getDecorView().findViewById(R.id.tv_active).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:" + activity.getPackageName(), next.getDataString());
    }
}
