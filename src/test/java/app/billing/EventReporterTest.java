package app.billing;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.analytics.AnalyticsManager;

@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {

    @Test
    public void eventsReachTheAnalyticsServiceWithTheirVersion() {
        Context context = ApplicationProvider.getApplicationContext();
        // App's start-up steps for analytics.
        AnalyticsManager.getInstance().attach(context);
        EventReporter.init(AnalyticsManager.getInstance());
        AnalyticsManager.getInstance().initialize(context);
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(context).events;
        events.clear();

        EventReporter.reportSaveFailUnknown();
        EventReporter.bannerClick("summer sale");
        EventReporter.reportImageEffect("glow soft", "12");

        assertEquals(3, events.size());
        assertEquals("保存失败_未知原因_弹出", events.get(0).name);
        assertEquals("2.1", events.get(0).params.getString("content_type"));
        assertEquals("bannerClick_summer sale", events.get(1).name);
        assertEquals("资源统计_becoco_图片特效_glow_soft_12", events.get(2).name);
        assertEquals("1.4", events.get(2).params.getString("content_type"));
    }
}
