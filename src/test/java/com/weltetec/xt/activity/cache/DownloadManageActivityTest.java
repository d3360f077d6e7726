package com.weltetec.xt.activity.cache;

import static com.weltetec.xt.TestLooper.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import app.cache.ui.ResourceConfigAdapter;
import app.config.ConfigManager;
import app.config.FilterResources;
import app.util.Throttle;

@RunWith(RobolectricTestRunner.class)
public class DownloadManageActivityTest {

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    // The catalog's folder is the app's static config folder, which later test classes read.
    @After
    public void removeCatalog() {
        new File(FilterResources.baseDir, FilterResources.getConfigFileName(1)).delete();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void filterPickerListsTheDownloadedFiltersAndReturnsThePickedOne() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        write(new File(FilterResources.baseDir, FilterResources.getConfigFileName(1)),
                "[{\"name\":\"Warm\",\"filters\":[{\"name\":\"F1\",\"imageName\":\"f1.png\",\"coverName\":\"f1.webp\"},"
                        + "{\"name\":\"F2\",\"imageName\":\"f2.png\",\"coverName\":\"f2.webp\"}]}]");
        ConfigManager.putConfigInt("filterVersion", 1);
        write(new File(FilterResources.imagesDir, "f1.png"), "png");
        write(new File(FilterResources.imagesDir, "f2.png"), "png");

        // the filter panel's "more" opens the picker
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadManageActivity.startFilterPicker(editor, 10096);
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        DownloadManageActivity picker = Robolectric.buildActivity(DownloadManageActivity.class, intent).setup().get();
        waitFor(() -> picker.resourceAdapter.getItemCount() == 1);
        layout(picker.binding.rvConfigList);
        RecyclerView filters = picker.binding.rvConfigList.findViewHolderForAdapterPosition(0).itemView
                .findViewById(com.cherisher.face.beauty.editor.R.id.rv_config_list);
        layout(filters);

        filters.findViewHolderForAdapterPosition(1).itemView.performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<Map<String, Object>> chosen = (List<Map<String, Object>>) shadowOf(picker).getResultIntent().getSerializableExtra("KEY_RESOURCE_CHOOSE");
        assertEquals("F2", chosen.get(0).get("filterName"));
    }

    // A group with no filters shows in the Use state; its Use button returns no pick instead of crashing.
    @Test
    public void useOnAnEmptyGroupReturnsNoPick() throws Exception {
        write(new File(FilterResources.baseDir, FilterResources.getConfigFileName(1)),
                "[{\"name\":\"Empty\",\"filters\":[]}]");
        ConfigManager.putConfigInt("filterVersion", 1);

        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadManageActivity.startFilterPicker(editor, 10096);
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        DownloadManageActivity picker = Robolectric.buildActivity(DownloadManageActivity.class, intent).setup().get();
        waitFor(() -> picker.resourceAdapter.getItemCount() == 1);
        layout(picker.binding.rvConfigList);
        ResourceConfigAdapter.ConfigCardHolder card = (ResourceConfigAdapter.ConfigCardHolder) picker.binding.rvConfigList.findViewHolderForAdapterPosition(0);
        assertFalse(card.binding.downloadUseText.isSelected());

        Throttle.lastCheckTime = 0;
        card.binding.downloadUseText.performClick();

        assertTrue(picker.isFinishing());
        assertNull(shadowOf(picker).getResultIntent().getSerializableExtra("KEY_RESOURCE_CHOOSE"));
    }
}
