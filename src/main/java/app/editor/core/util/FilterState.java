package app.editor.core.util;

/**
 * Whether the shared filter pool holds its filters: set when the pool builds them and cleared
 * when it releases them.
 */
public class FilterState {
    public static volatile boolean filtersLoaded;
}
