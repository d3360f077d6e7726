package app.prefs;

import static org.junit.Assert.assertEquals;

import androidx.test.core.app.ApplicationProvider;

import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDataStoreTest {

    @Test
    public void launchCountIsKeptAcrossARestart() {
        // A fresh process: no store is open yet (statics outlive a test in Robolectric's sandbox).
        MMKV.onExit();
        UserDataStore.store = null;
        MMKV.initialize(ApplicationProvider.getApplicationContext());
        int before = UserDataStore.getLaunchTimes();
        UserDataStore.recordLaunch();
        UserDataStore.recordLaunch();

        // A restart: the process's open stores are gone and the store is opened anew.
        MMKV.onExit();
        UserDataStore.store = null;
        MMKV.initialize(ApplicationProvider.getApplicationContext());

        assertEquals(before + 2, UserDataStore.getLaunchTimes());
    }
}
