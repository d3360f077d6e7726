package app.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cherisher.face.beauty.editor.R;
import com.tencent.mmkv.MMKV;
import com.weltetec.xt.bean.EnableMenuBean;
import com.weltetec.xt.bean.MenuBean;
import com.weltetec.xt.detect.facelandmark.FaceEnum;
import com.weltetec.xt.view.BottomTabView;
import com.weltetec.xt.view.MenuView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.config.NewTagManager;
import app.menu.config.MenuConfigs;
import app.util.AppContextHolder;
import app.util.ClickThrottle;

/**
 * The face reshape panel's two lists: a tab per feature group (BottomTabAdapter) and the group's
 * items (MenuAdapter3) with pro badges and the new tags of the shipped newtag_config.json.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAdaptersTest {
    private AppCompatActivity activity;
    private RecyclerView list;
    private List<MenuBean> groups;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppContextHolder.context = activity.getApplication();
        MMKV.initialize(AppContextHolder.context);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        activity.setContentView(list);
        groups = new ArrayList<>();
        MenuConfigs.addFaceReshapeMenus(groups);
    }

    private MenuBean group(FaceEnum type) {
        for (MenuBean group : groups) {
            if (group.id == type.ordinal()) {
                return group;
            }
        }
        throw new AssertionError(type);
    }

    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 300);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private MenuView menu(int position) {
        return (MenuView) row(position);
    }

    private BottomTabView tab(int position) {
        return (BottomTabView) row(position);
    }

    @Test
    public void menuItemsShowTheirNamesProBadgesAndNewTagsAndReportTheTappedOne() {
        NewTagManager.setMode("video");
        NewTagManager.reloadTags();
        MenuAdapter3 adapter = new MenuAdapter3();
        adapter.setProCheckEnabled(true);
        adapter.setUsageKey("face");
        adapter.setListener((position, item, fromUser) -> {
            calls.add(position + ":" + item.innerName + ":" + fromUser);
            return !"jaw".equals(item.innerName);
        });
        list.setAdapter(adapter);
        adapter.setData(group(FaceEnum.RESHAPE_TYPE_EYES).subMenuBeans);

        MenuView size = menu(0);
        MenuView distance = menu(3);
        assertEquals(activity.getString(R.string.menu_eyes_size), size.textView.getText().toString());
        assertEquals(View.GONE, size.proIcon.getVisibility());
        assertEquals(View.VISIBLE, distance.proIcon.getVisibility());

        List<MenuBean> face = group(FaceEnum.RESHAPE_TYPE_FACE).subMenuBeans;
        adapter.setData(face);
        int top = adapter.indexOfId(FaceEnum.RESHAPE_TYPE_FACE_TOP.ordinal());
        MenuView topView = menu(top);
        assertEquals(View.VISIBLE, topView.newTagIcon.getVisibility());
        assertEquals(View.GONE, menu(0).newTagIcon.getVisibility());

        ClickThrottle.lastCheckedTime = 0; // taps within 100 ms of the last one are dropped
        topView.performClick();
        assertSame(face.get(top), adapter.getSelectedItem());
        assertTrue(menu(top).isSelected());
        assertEquals(View.GONE, menu(top).newTagIcon.getVisibility());
        assertFalse(NewTagManager.isNewTag("face", String.valueOf(FaceEnum.RESHAPE_TYPE_FACE_TOP.ordinal())));

        // The listener refuses "jaw": the selection stays where it was.
        int jaw = adapter.indexOfId(FaceEnum.RESHAPE_TYPE_FACE_NARROW.ordinal());
        adapter.callSelectPosition(jaw);
        assertSame(face.get(top), adapter.getSelectedItem());
        assertEquals(List.of(top + ":top:true", jaw + ":jaw:false"), calls);
    }

    @Test
    public void disabledItemShowsItsDisabledIcon() {
        EnableMenuBean size = new EnableMenuBean(4702, "Size", R.drawable.xt_selector_menu_size, false,
                "size", R.drawable.edit_tab_btn_grain_size_n2, R.string.grain_not_editable);
        size.setEnable(false);
        MenuAdapter3 adapter = new MenuAdapter3();
        list.setAdapter(adapter);
        adapter.setData(List.of(size));

        assertEquals(R.drawable.edit_tab_btn_grain_size_n2, menu(0).currentDrawable);
    }

    @Test
    public void iconMenuDrawsOnlyTheSelectedItemSelected() {
        List<MenuBean> ratios = List.of(new MenuBean(1, null, R.drawable.cam_nav_btn_size9_16_n),
                new MenuBean(2, null, R.drawable.cam_nav_btn_size4_3_n));
        MenuAdapter adapter = new MenuAdapter();
        list.setAdapter(adapter);
        adapter.setData(ratios);
        adapter.setSelectedItem(ratios.get(1));

        assertFalse(row(0).isSelected());
        assertTrue(row(1).isSelected());
    }

    @Test
    public void tabsShowTheGroupTitlesAndReportTheSelectedOne() {
        BottomTabAdapter<MenuBean> adapter = new BottomTabAdapter<MenuBean>() {
            @Override
            public String getTitle(MenuBean item) {
                return item.name;
            }
        };
        adapter.setListener((position, item, fromUser) -> {
            calls.add(position + ":" + item.innerName + ":" + fromUser);
            return true;
        });
        list.setAdapter(adapter);
        adapter.setData(groups);
        adapter.callSelectPosition(0);

        BottomTabView first = tab(0);
        assertEquals(activity.getString(R.string.menu_shape), first.tabText.getText().toString());
        assertEquals(View.VISIBLE, first.selectedView.getVisibility());

        BottomTabView faceTab = tab(1);
        assertEquals(activity.getString(R.string.menu_face), faceTab.tabText.getText().toString());
        faceTab.performClick();
        assertSame(groups.get(1), adapter.getSelectedItem());
        assertEquals(View.VISIBLE, tab(1).selectedView.getVisibility());
        assertEquals(View.INVISIBLE, tab(0).selectedView.getVisibility());
        assertEquals(List.of("0:shape:false", "1:face:true"), calls);
    }
}
