/*
 * Keeps an ordered list of edit states, each holding a tool type, a point and a map of tone values
 * keyed by menu constants. New states are appended after the older ones are deselected. Removing a
 * state moves the selection to the newest one. copy gives a history whose items own their own
 * point and map.
 */
package app.geometry;

import android.graphics.PointF;
import android.util.ArrayMap;
import com.weltetec.xt.model.MenuConst;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EditHistory {
    public final List<EditItem> items = new ArrayList<>();

    /**
     * Both parts must hold: TONE_LARGE must differ from 0, and at least one listed tone must
     * differ from 0.5; keys missing from the map count as unchanged.
     */
    public static boolean isAdjusted(EditItem item) {
        return item.isChanged(MenuConst.MENU_TONE_LARGE, 0)
                && (item.isChanged(MenuConst.MENU_TONE_BRIGHTNESS, 0.5f)
                || item.isChanged(MenuConst.MENU_TONE_CONTRAST, 0.5f)
                || item.isChanged(MenuConst.MENU_TONE_SATURATION, 0.5f)
                || item.isChanged(MenuConst.MENU_TONE_VIBRANCE, 0.5f)
                || item.isChanged(MenuConst.MENU_TONE_TEMP, 0.5f)
                || item.isChanged(MenuConst.MENU_TONE_HUE, 0.5f)
                || item.isChanged(MenuConst.MENU_TONE_EXPOSURE, 0.5f));
    }

    /**
     * Only earlier items are deselected; the added item keeps its own flag, which the no-argument
     * constructor sets to true.
     */
    public void addState(EditItem item) {
        for (EditItem it : items) {
            it.selected = false;
        }
        items.add(item);
    }

    public EditHistory copy() {
        List<EditItem> copyList = new ArrayList<>(items);
        EditHistory newHistory = new EditHistory();
        for (EditItem item : copyList) {
            newHistory.items.add(item.copy());
        }
        return newHistory;
    }

    /**
     * When several items are flagged this returns the last one, and it returns null when the list
     * is empty or none is selected.
     */
    public EditItem getSelected() {
        if (items.isEmpty()) {
            return null;
        }
        EditItem selected = null;
        for (EditItem item : items) {
            if (item.selected) {
                selected = item;
            }
        }
        return selected;
    }

    public boolean hasAdjusted() {
        for (EditItem item : items) {
            if (isAdjusted(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An out-of-range index removes nothing, but the selection is still reset so only the last
     * remaining item is selected.
     */
    public void removeAt(int index) {
        if (index >= 0 && index < items.size()) {
            items.remove(index);
        }
        for (int i = 0; i < items.size(); i++) {
            items.get(i).selected = false;
        }
        if (!items.isEmpty()) {
            items.get(items.size() - 1).selected = true;
        }
    }

    public static class EditItem {
        public boolean selected;
        public int type;
        public PointF point;
        public final Map<Integer, Float> values = new ArrayMap<>();

        public EditItem() {
            selected = true;
            type = MenuConst.MENU_TONE_BRIGHTNESS;
            point = new PointF(0.5f, 0.5f);
            values.clear();
            values.put(MenuConst.MENU_TONE_LARGE, 0.5f);
        }

        public EditItem(boolean selected, int type, PointF point, Map<Integer, Float> values) {
            this.selected = selected;
            this.type = type;
            // Stores a fresh PointF so later edits to the caller's point do not move this item.
            this.point = point == null ? new PointF(0.5f, 0.5f) : new PointF(point.x, point.y);
            // A null or empty map is replaced by one holding only TONE_LARGE at 0.5, the same as
            // the no-argument constructor.
            if (values == null || values.isEmpty()) {
                values = new ArrayMap<>();
                values.put(MenuConst.MENU_TONE_LARGE, 0.5f);
            }
            this.values.clear();
            this.values.putAll(values);
        }

        public EditItem copy() {
            return new EditItem(selected, type, point, values);
        }

        // True if the key is set and its value differs from defaultValue.
        public boolean isChanged(int key, float defaultValue) {
            Float value = values.get(key);
            // The tolerance absorbs float noise: 0.500004 against 0.5 differs by 4e-6, under 1e-5,
            // so it counts as unchanged.
            return value != null && Math.abs(value - defaultValue) > 1e-5f;
        }
    }
}
