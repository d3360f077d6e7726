package com.weltetec.xt.activity.cache;

import static com.weltetec.xt.TestLooper.waitFor;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import app.config.ConfigManager;
import app.util.AppContextHolder;

@RunWith(RobolectricTestRunner.class)
public class TemplateManageActivityTest {

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pickedTemplateIsReturnedToTheCaller() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // the start-up steps the screen rests on (App.initMmkv, AppInitializer)
        MMKV.initialize(app);
        AppContextHolder.context = app;
        // the template catalog as the server sends it
        File config = new File(new File(ConfigManager.configDir, "template"), "template_config.json");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("[{\"name\":\"Collage\",\"templates\":[{\"templateId\":11,\"coverName\":\"t11.webp\"},"
                + "{\"templateId\":12,\"coverName\":\"t12.webp\"}]}]").getBytes(StandardCharsets.UTF_8));
        ConfigManager.putConfigInt("TemplateConfigVersion", 1);

        Intent intent = new Intent(app, TemplateManageActivity.class).putExtra("key_show_multi_template", true);
        TemplateManageActivity picker = Robolectric.buildActivity(TemplateManageActivity.class, intent).setup().get();
        waitFor(() -> !picker.groups.isEmpty());
        layout(picker.binding.rootView);
        ShadowLooper.idleMainLooper();
        RecyclerView page = (RecyclerView) ((RecyclerView) picker.binding.vpTemplateList.getChildAt(0))
                .findViewHolderForAdapterPosition(0).itemView;
        layout(page);

        page.findViewHolderForAdapterPosition(1).itemView.performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<Map<String, Object>> chosen = (List<Map<String, Object>>) shadowOf(picker).getResultIntent().getSerializableExtra("KEY_RESOURCE_CHOOSE");
        assertEquals(12, chosen.get(0).get("templateId"));
    }
}
