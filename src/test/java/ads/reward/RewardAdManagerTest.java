package ads.reward;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ads.AdManager;
import app.ads.listener.AdEventListener;
import app.ads.listener.AdLifecycleListener;

@RunWith(RobolectricTestRunner.class)
public class RewardAdManagerTest {

    @Test
    public void aRewardAdThatCannotLoadFailsAfterItsRetries() {
        AdManager.getInstance().init(ApplicationProvider.getApplicationContext(), "app", "reward",
                "interstitial", "banner", "native", "splash", "open", "mail", "key", true, false, false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();

        AdManager.getInstance().showAd(activity, new AdLifecycleListener() {
            @Override
            public void onRewardEarned() {
                events.add("reward");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }

            @Override
            public void onAdFailed() {
                events.add("show failed");
            }
        }, new AdEventListener() {
            @Override
            public void onAdCompleted() {
                events.add("shown from cache");
            }

            @Override
            public void onAdFailed() {
                events.add("loading");
            }
        });
        assertEquals(List.of("loading"), events);

        // Three loads, two seconds apart, before the show gives up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("loading"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(List.of("loading", "show failed"), events);
        assertEquals(0, RewardAdManager.getInstance().adQueue.size());
    }
}
