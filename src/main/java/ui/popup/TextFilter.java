package ui.popup;

//文字滤镜
public interface TextFilter {
    /**
     * Returns true when the given text passes this filter.
     */
    boolean matches(final CharSequence text);
}
