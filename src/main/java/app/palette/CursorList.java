/*
 * Holds history entries in a LinkedList plus a cursor index, which is -1 when empty. push
 * truncates past the cursor, appends the item and moves the cursor to the new end. hasPrevious and
 * hasNext check the cursor's neighbours against the size.
 */
package app.palette;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

// List with a cursor; pushing drops every item after the cursor first.
public class CursorList<T extends ListItem> {
    public final List<T> items = new LinkedList<>();
    public int cursor = -1;

    public void clear() {
        items.clear();
        cursor = -1;
    }

    /**
     * Out-of-range indexes give null, so last() on an empty list returns null.
     */
    public final T getAt(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    public List<T> toList() {
        return new ArrayList<>(items);
    }

    public boolean hasNext() {
        return isValidIndex(cursor + 1);
    }

    public boolean hasPrevious() {
        return isValidIndex(cursor - 1);
    }

    public final boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public T last() {
        return getAt(size() - 1);
    }

    public void push(T item) {
        removeFrom(cursor + 1);
        items.add(item);
        cursor = items.size() - 1;
    }

    /**
     * Leaves cursor unchanged; push resets it right after.
     */
    public void removeFrom(int index) {
        removeRange(index, items.size());
    }

    // Removes the items with fromIndex <= index < toIndex.
    public void removeRange(int fromIndex, int toIndex) {
        if (fromIndex >= toIndex) {
            return;
        }
        int index = 0;
        Iterator<T> iterator = items.iterator();
        // With items a, b, c, d, removeRange(1, 3) removes b and c, and the loop stops at index 3
        // without visiting d.
        while (iterator.hasNext() && index < toIndex) {
            iterator.next();
            if (index >= fromIndex) {
                iterator.remove();
            }
            index += 1;
        }
    }

    public int size() {
        return items.size();
    }

}
