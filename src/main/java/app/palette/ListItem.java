/*
 * Base for listed entries, carrying only an integer position.
 */
package app.palette;

public class ListItem {
    public int position;

    public ListItem(int position) {
        this.position = position;
    }
}
